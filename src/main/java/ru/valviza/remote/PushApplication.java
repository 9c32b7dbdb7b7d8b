/*
 * Calls PhonePush.initialize with the application once the process starts.
 */
package ru.valviza.remote;

import android.app.Application;

public final class PushApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    PhonePush.initialize(this);
  }
}
