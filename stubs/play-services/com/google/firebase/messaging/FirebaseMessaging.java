// Stand-in for the Firebase messaging client: on a phone the token comes from Google's servers;
// here it is this installation's own random token, kept in the app's preferences until
// deleteToken(). Only the members the app calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HexFormat;

public final class FirebaseMessaging {
  private final SharedPreferences store;

  private FirebaseMessaging(FirebaseApp app) {
    store = app.getApplicationContext().getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
  }

  /**
   * New object per call; real getInstance is shared.
   */
  public static FirebaseMessaging getInstance() {
    return new FirebaseMessaging(FirebaseApp.getInstance());
  }

  public Task<String> getToken() {
    synchronized (FirebaseMessaging.class) {
      String token = store.getString("token", "");
      if (token.isEmpty()) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = HexFormat.of().formatHex(bytes);
        store.edit().putString("token", token).commit();
      }
      return Task.done(token);
    }
  }

  public Task<Void> deleteToken() {
    store.edit().remove("token").commit();
    return Task.done(null);
  }

  /**
   * Only records the flag; the real call also fetches a token when enabling.
   */
  public void setAutoInitEnabled(boolean enabled) {
    store.edit().putBoolean("auto-init", enabled).commit();
  }
}
