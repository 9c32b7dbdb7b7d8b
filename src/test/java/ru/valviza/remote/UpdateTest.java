/*
 * Tests the app's update flow end to end under Robolectric. Each test launches a Host around
 * RemoteActivity, calls methods of the ValvizaAppUpdates page and waits for a rendered state,
 * while a WebService on port 443 serves the feed, the APK and the release notes. start sets the
 * installed package's signers to the certificate in the same PKCS12 file that the TLS servers use,
 * and stop closes every Host and the server. The helpers available and downloaded bring a Host to
 * the "available" and "ready" states, which the tests build on.
 */
package ru.valviza.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import ru.valviza.stubs.WebService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UpdateTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private WebService web;

  /** The app as installed carries the stand-in key's certificate, as the maker's signature would be. */
  @Before
  public void start() throws Exception {
    // A new server for each test starts with the release published, so a publish(false) in one
    // test does not carry into the next.
    web = WebService.start(443);
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/stand-in.p12")) {
      keys.load(input, "stand-in".toCharArray());
    }
    Signature[] signers = {new Signature(keys.getCertificate("stand-in").getEncoded())};
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    // Both the older signatures field and signingInfo get the same certificate, so either way of
    // reading the installed signers sees it.
    installed.signatures = signers;
    installed.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(signers);
  }

  @After
  public void stop() {
    Host.closeAll();
    web.close();
  }

  /**
   * The update code's preferences; the tests read only lastTry, which is nonzero after a check has
   * asked the origins and stays unchanged when no new request is made.
   */
  private SharedPreferences updates() {
    return app.getSharedPreferences("valviza-app-updates-v1", Context.MODE_PRIVATE);
  }

  /**
   * Waits for the first render whose state is "available". The 1.28 and 28 must equal versionName
   * and code in stubs/web/settings.properties, from which WebService builds the feed line, and
   * 1.27 is the installed version.
   */
  private static Host available(Host host) throws Exception {
    host.call("ValvizaAppUpdates", "start");
    JSONObject state = host.awaitRender(r -> "available".equals(r.optString("state")));
    assertEquals("1.28", state.getString("newVersion"));
    assertEquals(28, state.getInt("newVersionCode"));
    assertEquals("1.27", state.getString("installed"));
    return host;
  }

  /**
   * Waits for "downloading" first, then for the first render that is no longer busy, so a download
   * that ends idle in any state other than "ready" fails on this assertion.
   */
  private static Host downloaded() throws Exception {
    Host host = available(Host.launch());
    host.call("ValvizaAppUpdates", "download");
    host.awaitRender(r -> "downloading".equals(r.optString("state")));
    assertEquals("ready", host.awaitRender(r -> !r.optBoolean("busy")).getString("state"));
    return host;
  }

  @Test
  public void checksForANewerReleaseAndThrottles() throws Exception {
    Host host = available(Host.launch());
    long tried = updates().getLong("lastTry", 0);
    assertTrue(tried > 0);
    // Pausing and resuming the activity must not ask the origins again, so lastTry stays as it
    // was.
    host.controller.pause().resume();
    assertEquals(tried, updates().getLong("lastTry", 0));

    // The cached feed is reused by the next launch without asking.
    web.publish(false);
    Host.closeAll();
    available(new Host(Robolectric.buildActivity(RemoteActivity.class)));
    assertEquals(tried, updates().getLong("lastTry", 0));
  }

  @Test
  public void loadsReleaseNotes() throws Exception {
    Host host = available(Host.launch());
    host.call("ValvizaAppUpdates", "notes");
    // notesText is the notes property of stubs/web/settings.properties, served as the release's
    // .txt file.
    JSONObject state = host.awaitRender(r -> "ready".equals(r.optString("notesState")));
    assertEquals("Исправлены уведомления котельной.", state.getString("notesText"));
  }

  @Test
  public void notFoundEndsAManualCheckOfflineAndNotesMissing() throws Exception {
    Host host = available(Host.launch());
    // After withdrawal the notes file and the feed both answer 404, which the page shows as
    // notesState "missing" and, for a check asked by hand, as state "offline".
    web.publish(false);
    host.call("ValvizaAppUpdates", "notes");
    host.awaitRender(r -> "missing".equals(r.optString("notesState")));
    host.call("ValvizaAppUpdates", "check");
    host.awaitRender(r -> "offline".equals(r.optString("state")));
  }

  @Test
  public void downloadsVerifiesAndKeepsTheRelease() throws Exception {
    downloaded();
    // The cache keeps exactly one file, named as ReleaseIndex.cacheName gives it (the version
    // code, a dash and the 64 lowercase hex digits of the SHA-256), holding the same bytes as the
    // served APK.
    File[] kept = new File(app.getCacheDir(), "app-updates").listFiles();
    assertEquals(1, kept.length);
    assertTrue(kept[0].getName().matches("28-[0-9a-f]{64}\\.apk"));
    assertArrayEquals(Files.readAllBytes(new File("target/stand-in/release.apk").toPath()), Files.readAllBytes(kept[0].toPath()));

    // The kept file is verified again and reused without asking the origins.
    web.publish(false);
    Host.closeAll();
    Host next = available(new Host(Robolectric.buildActivity(RemoteActivity.class)));
    // The origins answer 404 here, so "ready" can only come from the file kept by the previous
    // Host.
    next.call("ValvizaAppUpdates", "download");
    next.awaitRender(r -> "ready".equals(r.optString("state")));
  }

  @Test
  public void installsThroughTheUnknownSourcesScreenAndTheProvider() throws Exception {
    Host host = downloaded();
    host.controller.windowFocusChanged(true);
    // Without the install permission, install renders "permission" and opens the system screen for
    // unknown sources rather than the installer.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    host.call("ValvizaAppUpdates", "install");
    host.awaitRender(r -> "permission".equals(r.optString("state")));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.activity).getNextStartedActivity().getAction());

    // With it granted, install starts ACTION_VIEW on a content URI of the updates provider with a
    // read grant. Reading that URI through the content resolver must give the APK's exact bytes.
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    host.call("ValvizaAppUpdates", "install");
    Intent installer = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals("ru.valviza.remote.updates", installer.getData().getAuthority());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    try (InputStream apk = app.getContentResolver().openInputStream(installer.getData())) {
      assertArrayEquals(Files.readAllBytes(new File("target/stand-in/release.apk").toPath()), apk.readAllBytes());
    }
  }
}
