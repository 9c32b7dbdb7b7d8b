/*
 * Drives RemoteActivity under Robolectric the way the system and the page would. The constructor
 * runs the activity's lifecycle, takes the WebView from the content view, fires the page-finished
 * callback and adds the host to OPEN so that closeAll can tear it down later. call and remote
 * invoke bridge methods by reflection. events, await and awaitRender read the scripts that
 * RecordingWebView recorded, and the await methods share one cursor, so each returns only scripts
 * after the last one it consumed.
 */
package ru.valviza.remote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import ru.valviza.stubs.AndroidKeyStoreProvider;

/** Does what the system and the WebView page do for RemoteActivity: launches it, loads the page, reads its events. */
final class Host {
  private static final List<Host> OPEN = new ArrayList<>();
  final ActivityController<RemoteActivity> controller;
  final RemoteActivity activity;
  final WebView view;
  final RecordingWebView page;
  /**
   * Index of the next recorded script the await methods will examine; they never look again at
   * scripts before it, whatever their name.
   */
  private int read;

  Host(ActivityController<RemoteActivity> controller) {
    this.controller = controller.setup();
    activity = this.controller.get();
    view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    page = Shadow.extract(view);
    // Robolectric's WebView loads nothing, so the WebViewClient's page-finished callback is fired
    // by hand with the URL the activity last loaded.
    page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
    OPEN.add(this);
  }

  static Host launch() {
    AndroidKeyStoreProvider.install();
    return new Host(Robolectric.buildActivity(RemoteActivity.class));
  }

  Object bridge(String name) {
    return page.getJavascriptInterface(name);
  }

  /** Calls a bridge method as the page does. */
  Object call(String bridge, String method, Object... arguments) throws Exception {
    Object target = bridge(bridge);
    for (Method candidate : target.getClass().getMethods()) {
      // The first public method with this name and argument count wins, so overloads are told
      // apart only by arity. Primitive parameters take boxed arguments, which invoke unboxes.
      if (candidate.getName().equals(method) && candidate.getParameterCount() == arguments.length) {
        // Needed when the bridge's class is not public, because reflection otherwise refuses to
        // call even its public methods.
        candidate.setAccessible(true);
        return candidate.invoke(target, arguments);
      }
    }
    throw new NoSuchMethodException(method);
  }

  Object remote(String method, Object... arguments) throws Exception {
    return call("ValvizaRemote", method, arguments);
  }

  /** Stops and destroys every activity the tests launched, as the system does when they close. */
  static void closeAll() {
    for (Host host : OPEN) host.controller.pause().stop().destroy();
    OPEN.clear();
  }

  /** Every event the page has been sent under this name, oldest first. */
  List<JSONObject> events(String name) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    String prefix = "window.valvizaEvent(" + JSONObject.quote(name) + ",";
    for (String script : page.scripts) {
      // Cuts off the prefix and the last two characters, the ");" that closes the call, leaving
      // the JSON argument: window.valvizaEvent("state",{"key":"1-0"}); gives {"key":"1-0"}. Unlike
      // await, this ignores the shared cursor.
      if (script.startsWith(prefix)) found.add(new JSONObject(script.substring(prefix.length(), script.length() - 2)));
    }
    return found;
  }

  /** Runs the main looper until the page is sent a new event of this name, and returns it. */
  JSONObject await(String name) throws Exception {
    return await(name, event -> true);
  }

  /** Runs the main looper until the page is sent a new event of this name that matches. */
  JSONObject await(String name, Predicate<JSONObject> wanted) throws Exception {
    return awaitScript("window.valvizaEvent(" + JSONObject.quote(name) + ",", 2, wanted);
  }

  /** Runs the main looper until AppUpdater renders a state that matches. */
  JSONObject awaitRender(Predicate<JSONObject> wanted) throws Exception {
    // Suffix 3 strips the ");}" that closes both the call and the if block.
    return awaitScript("if(window.ValvizaAppUpdate){window.ValvizaAppUpdate.render(", 3, wanted);
  }

  private JSONObject awaitScript(String prefix, int suffix, Predicate<JSONObject> wanted) throws Exception {
    long end = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      for (; read < page.scripts.size(); read++) {
        String script = page.scripts.get(read);
        if (script.startsWith(prefix)) {
          JSONObject event = new JSONObject(script.substring(prefix.length(), script.length() - suffix));
          if (wanted.test(event)) {
            // Moves past the match here as well, because returning skips the loop's increment.
            read++;
            return event;
          }
        }
      }
      // Gives background threads time before the next pass; the whole wait ends after 20 seconds.
      Thread.sleep(20);
    }
    throw new AssertionError("Nothing like " + prefix + " in " + page.scripts);
  }
}
