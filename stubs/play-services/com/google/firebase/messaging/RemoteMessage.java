// Stand-in for the Firebase messaging client's RemoteMessage: carries the data map the host
// delivers.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
  private final Map<String, String> data;

  public RemoteMessage(Map<String, String> data) {
    this.data = Map.copyOf(data);
  }

  public Map<String, String> getData() { return data; }
}
