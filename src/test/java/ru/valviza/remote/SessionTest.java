package ru.valviza.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class SessionTest {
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
    assertEquals(false, host.await("androidPush").getBoolean("ready"));
  }
}
