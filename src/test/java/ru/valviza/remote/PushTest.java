/*
 * Exercises phone push from start to finish under Robolectric, with BoilerServer and WebService
 * running locally for the app to talk to. Tests log in through SessionTest.loggedIn and turn push
 * on through the page bridge. They then check the permission flow, the registration that
 * WebService recorded, the scheduled refresh jobs, the notifications built from RemoteMessage data
 * and the intents those notifications open. The push preferences, the job scheduler and the
 * notification manager are read directly to see what the app stored.
 */
package ru.valviza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.valviza.stubs.BoilerServer;
import ru.valviza.stubs.WebService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PushTest {
  private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
  private static final String GMS = "com.google.android.gms";
  private final Application app = RuntimeEnvironment.getApplication();
  private final JobScheduler scheduler = app.getSystemService(JobScheduler.class);
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private BoilerServer boilers;
  private WebService web;

  @Before
  public void start() throws Exception {
    boilers = BoilerServer.start(Account.DEFAULT_PORT);
    web = WebService.start(443);
    // Play Services must look installed before each test, because
    // refusesPushWithoutPlayServicesOrPermission expects a refusal message once the package is
    // removed.
    installPlayServices();
  }

  private void installPlayServices() {
    PackageInfo services = new PackageInfo();
    services.packageName = GMS;
    shadowOf(app.getPackageManager()).installPackage(services);
  }

  @After
  public void stop() throws Exception {
    Host.closeAll();
    // Blocks until an empty task submitted to PhonePush.TASKS has run, before the servers it may
    // call are closed.
    PhonePush.TASKS.submit(() -> { }).get();
    boilers.close();
    web.close();
  }

  private SharedPreferences push() {
    return app.getSharedPreferences("valviza-phone-push", Context.MODE_PRIVATE);
  }

  private Host enabled() throws Exception {
    Host host = SessionTest.loggedIn();
    shadowOf(app).grantPermissions(PERMISSION);
    host.remote("enablePhonePush");
    // Enabled here means the push state names device "1-0" and is no longer busy.
    host.await("androidPush", p -> "1-0".equals(p.optString("device")) && !p.optBoolean("busy"));
    return host;
  }

  private JSONObject registered() {
    // Gives null when the web service holds no entry for the saved installation, which includes
    // looking up "" when nothing is saved.
    return web.installations.get(push().getString("installation", ""));
  }

  /** Runs a scheduled job as the system does, and returns whether it asked for a retry. */
  private boolean runJob(int id) throws Exception {
    PushRefreshJob job = Robolectric.setupService(PushRefreshJob.class);
    // Only the job id, the third argument, is set; every other field is null, zero or false.
    job.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
    long end = System.currentTimeMillis() + 20_000;
    // Polls for up to 20 seconds, idling the main looper on each pass so that work posted there
    // can finish the job.
    while (!shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(shadowOf(job).getIsJobFinished());
    // True when the job finished and asked to be rescheduled.
    return shadowOf(job).getIsRescheduleNeeded();
  }

  private static String token() throws Exception {
    return Tasks.await(FirebaseMessaging.getInstance().getToken(), 1, TimeUnit.SECONDS);
  }

  @Test
  public void enablesPushAfterThePermissionIsGranted() throws Exception {
    Host host = SessionTest.loggedIn();
    host.await("androidPush", p -> p.optBoolean("ready"));
    host.remote("enablePhonePush");
    assertEquals(PERMISSION, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(PERMISSION);
    // Robolectric shows no permission dialog, so after the shadow app grants the permission the
    // result is passed to the activity directly.
    host.activity.onRequestPermissionsResult(419, new String[] {PERMISSION}, new int[] {PackageManager.PERMISSION_GRANTED});
    JSONObject state = host.await("androidPush", p -> "1-0".equals(p.optString("device")) && !p.optBoolean("busy"));
    assertEquals("Уведомления включены. Приложение можно закрыть.", state.getString("message"));
    assertEquals("1-0", registered().getString("device"));
    assertEquals(token(), registered().getString("token"));
    // Turning push on must also schedule refresh job 48731.
    assertNotNull(scheduler.getPendingJob(48731));
  }

  @Test
  public void refusesPushWithoutPlayServicesOrPermission() throws Exception {
    Host host = SessionTest.loggedIn();
    host.await("androidPush", p -> p.optBoolean("ready"));
    // First the package is removed, so enabling fails with the Play Services message. Then it is
    // restored and a denied permission fails with its own message. Nothing is registered in either
    // case.
    shadowOf(app.getPackageManager()).deletePackage(GMS);
    host.remote("enablePhonePush");
    host.await("androidPush", p -> p.optString("message").equals("Для пушей нужны работающие сервисы Google Play."));
    installPlayServices();
    host.remote("enablePhonePush");
    host.activity.onRequestPermissionsResult(419, new String[] {PERMISSION}, new int[] {PackageManager.PERMISSION_DENIED});
    host.await("androidPush", p -> p.optString("message").equals("Android не разрешил уведомления."));
    assertTrue(web.installations.isEmpty());
    assertFalse(PhonePush.enabled(app));
  }

  @Test
  public void showsABoilerEventThatOpensItsInstallation() throws Exception {
    enabled();
    String installation = push().getString("installation", "");
    // Only the last of the three messages is shown: the first names another installation and the
    // second has a 161-character title.
    ValvizaMessaging messaging = Robolectric.setupService(ValvizaMessaging.class);
    messaging.onMessageReceived(new RemoteMessage(Map.of("installation", "другая", "device", "1-0",
        "title", "Авария", "body", "Котёл 1 остановлен", "tag", "alarm-1")));
    messaging.onMessageReceived(new RemoteMessage(Map.of("installation", installation, "device", "1-0",
        "title", "А".repeat(161), "body", "Котёл 1 остановлен", "tag", "alarm-2")));
    messaging.onMessageReceived(new RemoteMessage(Map.of("installation", installation, "device", "1-0",
        "title", "Авария", "body", "Котёл 1 остановлен", "tag", "alarm-3")));
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    Notification shown = shadowOf(notifications).getNotification("alarm-3", 1);
    assertEquals("Авария", shadowOf(shown).getContentTitle());
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    assertEquals("1-0", open.getStringExtra(PhonePush.DEVICE_EXTRA));

    // A fresh activity opened for "2-5" must switch to "1-0" when the notification's intent
    // arrives as a new intent.
    Host.closeAll();
    Intent other = new Intent(app, RemoteActivity.class).putExtra(PhonePush.DEVICE_EXTRA, "2-5");
    Host host = new Host(Robolectric.buildActivity(RemoteActivity.class, other));
    host.await("state", s -> "2-5".equals(s.optString("key")));
    host.controller.newIntent(open);
    host.await("state", s -> "1-0".equals(s.optString("key")));
  }

  @Test
  public void keepsTheSubscriptionAliveAndEndsItOnRefusal() throws Exception {
    enabled();
    // Cancelling all jobs and running Application.onCreate again shows that startup reschedules
    // the refresh job while push is enabled.
    scheduler.cancelAll();
    app.onCreate();
    assertNotNull(scheduler.getPendingJob(48731));

    registered().put("token", "stale");
    // A run right after enabling leaves the stale token in place. Only after retry-after is set to
    // zero does a run register the current token. Neither run asks for a retry.
    assertFalse(runJob(48731));
    assertEquals("stale", registered().getString("token"));
    push().edit().putLong("retry-after", 0).commit();
    assertFalse(runJob(48731));
    assertEquals(token(), registered().getString("token"));

    FirebaseMessaging.getInstance().deleteToken();
    // Reporting a token change to the messaging service schedules job 48732, and running that job
    // registers the new token.
    Robolectric.setupService(ValvizaMessaging.class).onNewToken(token());
    assertNotNull(scheduler.getPendingJob(48732));
    assertFalse(runJob(48732));
    assertEquals(token(), registered().getString("token"));

    // Pointing the saved device at "9-9" makes the next run turn push off, store the refusal
    // message and cancel the periodic job.
    push().edit().putString("device", "9-9").putLong("retry-after", 0).commit();
    assertFalse(runJob(48731));
    assertFalse(PhonePush.enabled(app));
    assertEquals("Котельная не принадлежит этому аккаунту.", PhonePush.stateMessage(app));
    assertNull(scheduler.getPendingJob(48731));
  }

  @Test
  public void disablesPush() throws Exception {
    Host host = enabled();
    String installation = push().getString("installation", "");
    host.remote("disablePhonePush");
    // Disabled means not busy and no device in the push state.
    host.await("androidPush", p -> !p.optBoolean("busy") && p.optString("device").isEmpty());
    assertFalse(web.installations.containsKey(installation));
    assertEquals("", push().getString("installation", ""));
    // Disabling also clears the token kept in the firebase-messaging preferences.
    assertEquals("", app.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE).getString("token", ""));
  }

  @Test
  public void syncsTheReleaseSetting() throws Exception {
    Host host = enabled();
    host.remote("setReleasePush", true);
    JSONObject state = host.await("androidPush", p -> p.optBoolean("releaseEnabled") && !p.optBoolean("releaseBusy"));
    assertEquals("Уведомления о новых версиях включены.", state.getString("releaseMessage"));
    assertTrue(registered().getBoolean("enabled"));
    // 27 is the version code the app sends in its registration.
    assertEquals(27, registered().getInt("versionCode"));
  }

  @Test
  public void showsANewerReleaseThatOpensInThePage() throws Exception {
    Host host = enabled();
    host.remote("setReleasePush", true);
    String installation = push().getString("installation", "");
    ValvizaMessaging messaging = Robolectric.setupService(ValvizaMessaging.class);
    // Only "28" is above the reported 27, so "27" gives no notification while "28" gives one with
    // tag phone-release-28 and id 2.
    for (String code : new String[] {"27", "28"}) {
      messaging.onMessageReceived(new RemoteMessage(Map.of("installation", installation, "kind", "release",
          "version_code", code, "title", "Новая версия", "body", "Исправлены уведомления.")));
    }
    assertNull(shadowOf(notifications).getNotification("phone-release-27", 2));
    Notification shown = shadowOf(notifications).getNotification("phone-release-28", 2);
    Intent open = shadowOf(shown.contentIntent).getSavedIntent();
    // Delivering the notification's intent makes the activity tell the page to open release 28.
    host.controller.newIntent(open);
    assertTrue(host.page.scripts.contains("if(window.ValvizaAppUpdate){window.ValvizaAppUpdate.openRelease(28);}"));
  }
}
