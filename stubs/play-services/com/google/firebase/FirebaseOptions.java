// Stand-in for the Firebase client's FirebaseOptions: on a phone the library hands these to
// Google's servers, which no machine here can reach. Only the members the app calls.
package com.google.firebase;

public final class FirebaseOptions {
  private final String applicationId, apiKey, gcmSenderId, projectId;

  private FirebaseOptions(Builder builder) {
    applicationId = builder.applicationId;
    apiKey = builder.apiKey;
    gcmSenderId = builder.gcmSenderId;
    projectId = builder.projectId;
  }

  public static final class Builder {
    private String applicationId, apiKey, gcmSenderId, projectId;

    public Builder setApplicationId(String value) { applicationId = value; return this; }
    public Builder setApiKey(String value) { apiKey = value; return this; }
    public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
    public Builder setProjectId(String value) { projectId = value; return this; }

    public FirebaseOptions build() {
      if (applicationId == null || applicationId.isEmpty()) throw new IllegalArgumentException("ApplicationId must be set.");
      return new FirebaseOptions(this);
    }
  }
}
