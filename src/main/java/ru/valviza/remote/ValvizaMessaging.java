/*
 * Hands Firebase messaging events to PhonePush: a new token calls schedule with true, and each
 * message's data map goes to receive.
 */
package ru.valviza.remote;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ValvizaMessaging extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    PhonePush.schedule(this, true);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    PhonePush.receive(this, message.getData());
  }
}
