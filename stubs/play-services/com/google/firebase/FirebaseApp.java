// Stand-in for the Firebase client's FirebaseApp: keeps the apps that initializeApp made, one per
// application. Only the members the app calls.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
  private static final List<FirebaseApp> APPS = new ArrayList<>();
  private final Context context;
  private final FirebaseOptions options;

  private FirebaseApp(Context context, FirebaseOptions options) {
    this.context = context;
    this.options = options;
  }

  public static synchronized List<FirebaseApp> getApps(Context context) {
    List<FirebaseApp> result = new ArrayList<>();
    // Filters by application context; the real getApps returns every app.
    for (FirebaseApp app : APPS) if (app.context == context.getApplicationContext()) result.add(app);
    return result;
  }

  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    if (!getApps(context).isEmpty()) throw new IllegalStateException("FirebaseApp already exists");
    FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
    APPS.add(app);
    return app;
  }

  /** The app made last; FirebaseMessaging.getInstance() works on it. */
  public static synchronized FirebaseApp getInstance() {
    if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not initialized");
    // Real Firebase returns the default app, not the last one made.
    return APPS.get(APPS.size() - 1);
  }

  public Context getApplicationContext() { return context; }
}
