/*
 * Covers the remote session as the page sees it: login and its refusals, the saved account across
 * launches, live values, writes and history from BoilerServer, the theme, logout and notification
 * intents. Each test starts BoilerServer on the default port, and afterwards every Host and the
 * server are closed. PushTest shares loggedIn to reach a live session.
 */
package ru.valviza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SessionTest {
  static final String EMAIL = "operator@example.org";
  static final String PASSWORD = "kotel-2026";
  private BoilerServer server;

  @Before
  public void startServer() throws Exception {
    server = BoilerServer.start(Account.DEFAULT_PORT);
  }

  @After
  public void stopServer() throws Exception {
    Host.closeAll();
    server.close();
  }

  static SharedPreferences accounts() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("valviza-remote", Context.MODE_PRIVATE);
  }

  /** Logs in as the page does and waits for the live values of the first installation. */
  static Host loggedIn() throws Exception {
    Host host = Host.launch();
    host.remote("login", EMAIL, PASSWORD, Account.DEFAULT_HOST, Account.DEFAULT_PORT);
    host.await("authenticated");
    host.await("state", state -> state.optBoolean("live"));
    return host;
  }

  @Test
  public void opensTheApp() throws Exception {
    assertTrue(RuntimeEnvironment.getApplication() instanceof PushApplication);
    Host host = Host.launch();
    assertEquals("file:///android_asset/remote/index.html", host.page.getLastLoadedUrl());
    assertNotNull(host.bridge("ValvizaRemote"));
    assertNotNull(host.bridge("ValvizaAppUpdates"));
    JSONObject defaults = host.await("defaults");
    assertEquals(Account.DEFAULT_HOST, defaults.getString("host"));
    assertEquals(9443, defaults.getInt("port"));
    assertEquals("", defaults.getString("message"));
    // Push is not ready before anyone has logged in.
    assertFalse(host.await("androidPush").getBoolean("ready"));
  }

  @Test
  public void logsInAndSavesTheAccountOnlyOnceAccepted() throws Exception {
    Host host = Host.launch();
    host.remote("login", " Operator@Example.org ", PASSWORD, Account.DEFAULT_HOST, Account.DEFAULT_PORT);
    assertEquals(EMAIL, host.await("connecting").getString("email"));
    JSONObject authenticated = host.await("authenticated");
    assertEquals(Account.DEFAULT_HOST, authenticated.getString("host"));
    String saved = accounts().getString("account", "");
    // The stored account is not empty and does not contain the email in plain text, yet restore
    // still reads it back.
    assertFalse(saved.isEmpty() || saved.contains(EMAIL));
    assertEquals(EMAIL, Account.restore(accounts()).email());
  }

  @Test
  public void refusedOrMalformedLoginsGiveAuthAndSaveNothing() throws Exception {
    // Each of four logins gives an auth event: an empty password, an invalid host, port 70000
    // (above 65535) and a wrong password. Only the wrong password's message is checked.
    Host host = Host.launch();
    host.remote("login", EMAIL, "", Account.DEFAULT_HOST, Account.DEFAULT_PORT);
    host.await("auth");
    host.remote("login", EMAIL, PASSWORD, "bad host!", Account.DEFAULT_PORT);
    host.await("auth");
    host.remote("login", EMAIL, PASSWORD, Account.DEFAULT_HOST, 70000);
    host.await("auth");
    host.remote("login", EMAIL, "wrong", Account.DEFAULT_HOST, Account.DEFAULT_PORT);
    assertTrue(host.await("auth").getString("message").contains("отклонил"));
    assertEquals("", accounts().getString("account", ""));
    assertTrue(host.events("authenticated").isEmpty());
  }

  @Test
  public void untrustedServerCertificateGivesError() throws Exception {
    Host host = Host.launch();
    // Not the pinned host, so default trust and the host name check apply; the stand-in's
    // certificate does not name localhost.
    host.remote("login", EMAIL, PASSWORD, "localhost", Account.DEFAULT_PORT);
    assertTrue(host.await("error").getString("message").contains("TLS"));
    assertEquals("", accounts().getString("account", ""));
  }

  @Test
  public void restoresTheSavedAccountOnTheNextLaunch() throws Exception {
    loggedIn();
    Host.closeAll();
    Host next = new Host(Robolectric.buildActivity(RemoteActivity.class));
    assertEquals(EMAIL, next.await("connecting").getString("email"));
    next.await("authenticated");
  }

  @Test
  public void unreadableSavedAccountIsWipedAndReported() throws Exception {
    Host.launch();
    Host.closeAll();
    // A saved account that cannot be read is reported at startup and cleared, and no connection is
    // started.
    accounts().edit().putString("account", "AAAA:BBBB").commit();
    Host next = new Host(Robolectric.buildActivity(RemoteActivity.class));
    assertTrue(next.await("defaults").getString("message").contains("Войдите снова"));
    assertEquals("", accounts().getString("account", ""));
    assertTrue(next.events("connecting").isEmpty());
  }

  @Test
  public void listsInstallationsAndFollowsTheController() throws Exception {
    Host host = Host.launch();
    host.remote("login", EMAIL, PASSWORD, Account.DEFAULT_HOST, Account.DEFAULT_PORT);
    // BoilerServer lists two installations, and the session follows the first one, "1-0".
    JSONArray items = host.await("devices").getJSONArray("items");
    assertEquals(2, items.length());
    assertEquals("1-0", items.getJSONObject(0).getString("key"));
    assertEquals("Котёл 2", items.getJSONObject(1).getString("name"));
    JSONObject state = host.await("state", s -> s.optBoolean("live"));
    assertEquals("1-0", state.getString("key"));
    assertTrue(state.getBoolean("online"));
    assertEquals("60", state.getJSONObject("values").getString("9"));
    // Pin 3 holds a number with exactly one decimal place, which may be negative.
    assertTrue(state.getJSONObject("values").getString("3").matches("-?[0-9]+\\.[0-9]"));

    // Taking the controller offline clears both online and live; bringing it back online restores
    // both.
    server.online("1-0", false);
    host.await("state", s -> !s.optBoolean("online") && !s.optBoolean("live"));
    server.online("1-0", true);
    host.await("state", s -> s.optBoolean("online") && s.optBoolean("live"));

    // A lost link is reported and the session reconnects by itself.
    server.close();
    host.await("offline");
    // Restarting the server on the same port lets the session authenticate again without any call
    // from the page.
    server = BoilerServer.start(Account.DEFAULT_PORT);
    host.await("authenticated");
  }

  @Test
  public void activatesAndRefreshes() throws Exception {
    Host host = loggedIn();
    host.remote("action", "activate", "1-0", 0, 0);
    host.await("state", s -> s.optBoolean("active"));
    // Counted after activation, so the refresh must add state events of its own.
    int before = host.events("state").size();
    host.remote("action", "refresh", "1-0", 0, 0);
    host.await("state", s -> s.optJSONObject("values").has("10"));
    assertTrue(host.events("state").size() > before);
  }

  @Test
  public void writesASettingUntilTheControllerConfirms() throws Exception {
    Host host = loggedIn();
    host.remote("action", "activate", "1-0", 0, 0);
    host.await("state", s -> s.optBoolean("active"));
    host.remote("action", "write", "1-0", 9, 70);
    // Order matters here: each await skips everything before its match, so the notice must come
    // after the pending state and before the settled state, which carries 70 and the confirmation
    // text under pin 75.
    host.await("state", s -> s.optBoolean("pending"));
    assertEquals("Уставка принята", host.await("notice").getString("message"));
    JSONObject state = host.await("state", s -> !s.optBoolean("pending"));
    assertEquals("70", state.getJSONObject("values").getString("9"));
    assertEquals("Уставка принята", state.getJSONObject("values").getString("75"));

    // A one-shot command echoes 0.
    host.remote("action", "write", "1-0", 11, 1);
    assertEquals("Сброс выполнен", host.await("notice").getString("message"));
  }

  @Test
  public void refusesWritesTheRulesDoNotAllow() throws Exception {
    Host host = loggedIn();
    host.remote("action", "activate", "1-0", 0, 0);
    host.await("state", s -> s.optBoolean("active"));
    // Pin 26, and value 86 for pin 9, are both refused. A write to "2-5", which is not the
    // followed installation, gives no notice. Once "1-0" is offline, a write gives the
    // check-the-link notice, for three notices in all.
    host.remote("action", "write", "1-0", 26, 55);
    assertTrue(host.await("notice").getString("message").contains("Команда недоступна"));
    host.remote("action", "write", "1-0", 9, 86);
    assertTrue(host.await("notice").getString("message").contains("Команда недоступна"));
    host.remote("action", "write", "2-5", 9, 60);
    server.online("1-0", false);
    host.await("state", s -> !s.optBoolean("online"));
    host.remote("action", "write", "1-0", 9, 60);
    assertTrue(host.await("notice").getString("message").contains("Проверьте связь с контроллером"));
    assertEquals(3, host.events("notice").size());
  }

  @Test
  public void refusesASettingWhoseSensorHasNoReading() throws Exception {
    server.online("2-5", false);
    // The notification extra picks "2-5" before login, so the session follows "2-5" instead of
    // "1-0".
    Intent open = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
        .putExtra("valviza.notification.device", "2-5");
    Host host = new Host(Robolectric.buildActivity(RemoteActivity.class, open));
    host.remote("login", EMAIL, PASSWORD, Account.DEFAULT_HOST, Account.DEFAULT_PORT);
    host.await("state", s -> "2-5".equals(s.optString("key")));
    host.remote("action", "write", "2-5", 6, 20);
    assertEquals("Нет показаний соответствующего датчика.", host.await("notice").getString("message"));
  }

  @Test
  public void readsHistory() throws Exception {
    Host host = loggedIn();
    host.remote("action", "history", "1-0", 3, 0);
    JSONObject history = host.await("history");
    assertEquals(3, history.getInt("pin"));
    assertEquals("", history.getString("message"));
    JSONArray points = history.getJSONArray("points");
    assertTrue(points.length() > 0);
    assertTrue(points.getJSONArray(0).getLong(0) > 0);

    // Pin 9 gives a no-chart message instead of a series.
    host.remote("action", "history", "1-0", 9, 4);
    assertTrue(host.await("history").getString("message").contains("нет графика"));
  }

  @Test
  public void readHistoryRejectsMalformedSeries() throws Exception {
    int[] pins = {3, -1};
    // The good buffer is ints 1 and 1, a double 21.5, a long 1000 and an int 0, 28 bytes in all,
    // and it reads as the single pair [1000,21.5]. Asking for 2 instead of 1 fails, and so does
    // each malformed buffer below.
    byte[] good = graph(ByteBuffer.allocate(4 + 4 + 16 + 4).putInt(1).putInt(1).putDouble(21.5).putLong(1000).putInt(0));
    assertEquals("[[1000,21.5]]", LegacySession.readHistory(good, 1, pins, 3).toString());
    assertThrows(IOException.class, () -> LegacySession.readHistory(good, 2, pins, 3));
    byte[] tooLong = graph(ByteBuffer.allocate(12).putInt(1).putInt(1).putInt(0));
    assertThrows(IOException.class, () -> LegacySession.readHistory(tooLong, 1, pins, 3));
    byte[] missingSeries = graph(ByteBuffer.allocate(8).putInt(1).putInt(0));
    assertThrows(IOException.class, () -> LegacySession.readHistory(missingSeries, 1, pins, 3));
    // allocate(13) with 12 bytes written leaves one zero byte, and graph deflates the whole
    // backing array, so this payload has one byte left over.
    byte[] trailing = graph(ByteBuffer.allocate(13).putInt(1).putInt(0).putInt(0));
    assertThrows(IOException.class, () -> LegacySession.readHistory(trailing, 1, pins, 3));
  }

  private static byte[] graph(ByteBuffer data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
      // array() returns the whole backing array whatever the position, so any unwritten capacity
      // is compressed as zeros.
      deflater.write(data.array());
    }
    return bytes.toByteArray();
  }

  @Test
  public void storesAndAppliesTheTheme() throws Exception {
    Host host = Host.launch();
    assertEquals(false, host.remote("lightTheme"));
    host.remote("setLightTheme", true);
    assertEquals(true, host.remote("lightTheme"));
    // Setting the light theme changes the status bar colour at once; a new launch reads the stored
    // flag and colours the navigation bar the same way.
    assertEquals(Color.rgb(246, 244, 239), host.activity.getWindow().getStatusBarColor());
    Host.closeAll();
    Host next = new Host(Robolectric.buildActivity(RemoteActivity.class));
    assertEquals(Color.rgb(246, 244, 239), next.activity.getWindow().getNavigationBarColor());
  }

  @Test
  public void logsOut() throws Exception {
    Host host = loggedIn();
    host.remote("logout");
    host.await("logout");
    // Logging out clears the saved account and also turns phone push off.
    assertEquals("", accounts().getString("account", ""));
    assertNull(Account.restore(accounts()));
    assertFalse(PhonePush.enabled(host.activity));
  }

  @Test
  public void opensTheInstallationOfANotification() throws Exception {
    loggedIn();
    Host.closeAll();
    Intent open = new Intent(RuntimeEnvironment.getApplication(), RemoteActivity.class)
        .putExtra("valviza.notification.device", "2-5");
    Host host = new Host(Robolectric.buildActivity(RemoteActivity.class, open));
    assertEquals("2-5", host.await("state", s -> !s.optString("key").isEmpty()).getString("key"));
    // A new notification intent for another installation starts a fresh connection, seen as a new
    // connecting event, and the session then follows "1-0".
    host.controller.newIntent(new Intent(open).putExtra("valviza.notification.device", "1-0"));
    host.await("connecting");
    assertEquals("1-0", host.await("state", s -> !s.optString("key").isEmpty()).getString("key"));
  }
}
