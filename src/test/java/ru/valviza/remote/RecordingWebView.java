/*
 * Shadows WebView under Robolectric so that every script passed to evaluateJavascript is appended
 * to scripts, where Host looks for events.
 */
package ru.valviza.remote;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script the app evaluates in the page, not only the last one. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  /**
   * Copy-on-write, so Host can iterate or index the list while more scripts are added without a
   * ConcurrentModificationException.
   */
  final List<String> scripts = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    // Still delegates, so ShadowWebView keeps its own behaviour.
    super.evaluateJavascript(script, callback);
  }
}
