/*
 * Connects a WebView page to an APK update flow. The page's JavaScript-exposed methods hop to the
 * UI thread, and each visible change is pushed back as a JSON snapshot through the page's render
 * function. Network and file work runs on one single-thread worker, and check and download results
 * return through complete(), which clears the working flag on the UI thread before applying them.
 * A fetched release feed is parsed into ReleaseIndex and kept in preferences for reuse within a
 * day. A newer release can be downloaded into the cache directory, checked against the feed, the
 * installed package and its signers, then handed to the system installer. Nothing is rendered
 * until start(), and close() stops rendering and interrupts the worker.
 */
package ru.valviza.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Checks for, downloads and hands over APK updates on behalf of the WebView UI. */
public final class AppUpdater {
  /**
   * Tried in order by connect() on every request; the first origin answering HTTP 200 serves that
   * request, with no memory of which origin worked last time.
   */
  private static final String[] ORIGINS = {
      "https://lk.updates.example/", "https://cabinet-test.updates.example/"};

  private static final String TAG = "ValvizaAppUpdate";
  /**
   * One hour in milliseconds, the unit for every throttle: 1 h between automatic attempts, 12 h
   * after a success, 24 h for reusing a cached feed, and 1 h before temporary download files count
   * as stale.
   */
  private static final long HOUR = 3_600_000L;
  private final Activity host;
  private final WebView view;
  private final SharedPreferences preferences;
  private final PackageInfo installed;
  /**
   * While this reports true, checks, downloads and installs are refused, and the user-triggered
   * paths show the "controller" state.
   */
  private final BooleanSupplier controllerBusy;
  /**
   * A single thread runs cleanup, feed fetches, notes and downloads one after another, so a notes
   * request queued behind a long download waits for it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final File cache;
  /**
   * uiReady keeps emit() silent until start(), working blocks a second check or download, and
   * permissionScreen records that the unknown-sources settings screen was opened so resumed() can
   * re-evaluate.
   */
  private boolean uiReady, closed, working, permissionScreen;
  /**
   * state is the string sent to the page; notesState moves between "", "loading", "ready",
   * "missing" and "error".
   */
  private String state = "idle", notesState = "", notesText = "";
  /**
   * Reset to 0 when a download starts and set from the failing HTTP status, if any.
   */
  private int httpStatus;
  /**
   * The release offered to the user, set only when it is newer than the installed version,
   * otherwise null.
   */
  private ReleaseIndex available;
  /**
   * APK that passed every check, or null until a download completes or after the file disappears.
   */
  private File verified;

  public AppUpdater(Activity host, WebView view, BooleanSupplier controllerBusy) {
    this.host = host;
    this.view = view;
    this.controllerBusy = controllerBusy;
    // The directory is not created here; receiveApk() creates it on first use.
    cache = new File(host.getCacheDir(), "app-updates");
    preferences = host.getSharedPreferences("valviza-app-updates-v1", Activity.MODE_PRIVATE);
    // If the lookup fails, installed stays null, check() and downloadSelected() then return at
    // once, and emit() shows "—" as the installed version.
    PackageInfo current = null;
    try {
      current = host.getPackageManager()
          .getPackageInfo(host.getPackageName(), signatureFlags());
    } catch (PackageManager.NameNotFoundException ignored) {
      // Impossible for the running app; remote fetch remains disabled below.
    }
    installed = current;

    long lastGood = preferences.getLong("lastGood", 0L);
    // A cached feed is restored only if the last success was under 24 h ago; a negative age from a
    // clock moved backwards rejects it. Example: lastGood 30 h ago gives an age of 108,000,000 ms,
    // which is not below 86,400,000 ms, so nothing is restored.
    long age = System.currentTimeMillis() - lastGood;
    if (installed != null && age >= 0 && age < 24L * HOUR) {
      try {
        // With no stored feed the empty default is parsed; an IOException from read leaves the
        // state "idle".
        ReleaseIndex cached = ReleaseIndex.read(
            preferences.getString("feed", ""), host.getPackageName());
        if (cached.isNewer(version(installed))) {
          available = cached;
          state = "available";
        }
      } catch (IOException ignored) {
      }
    }
    // Queued first on the worker, so cleanup finishes before any check or download runs.
    if (installed != null) worker.execute(this::cleanInstalled);
  }

  /**
   * Uses the long version code on API 28+; older releases widen the int versionCode.
   */
  private static long version(PackageInfo packageInfo) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode()
        : packageInfo.versionCode;
  }

  private static int signatureFlags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
  }

  /**
   * On API 28+ prefers the current APK signers from signingInfo and falls back to the legacy
   * signatures array when they are missing or empty; a null package gives null.
   */
  private static Signature[] signers(PackageInfo packageInfo) {
    if (packageInfo == null) return null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
      Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
      if (signatures != null && signatures.length != 0) return signatures;
    }
    return packageInfo.signatures;
  }

  /**
   * Two kinds of cache files are pruned: temporary download files once untouched for over an hour,
   * and versioned APKs whose leading code is not above the installed version. Example: with
   * version 120 installed, "120-<64 hex>.apk" is deleted and "121-<64 hex>.apk" is kept.
   */
  private void cleanInstalled() {
    File[] entries = cache.listFiles();
    if (entries == null) return;
    for (File entry : entries) {
      String name = entry.getName();
      // && binds tighter than ||, so this matches any ".part" file or a "download-…apk" file.
      if (name.endsWith(".part") || name.startsWith("download-") && name.endsWith(".apk")) {
        if (System.currentTimeMillis() - entry.lastModified() > HOUR) entry.delete();
      } else if (name.matches("[1-9][0-9]{0,9}-[0-9a-f]{64}\\.apk")) {
        long update = Long.parseLong(name.substring(0, name.indexOf('-')));
        if (update <= version(installed)) entry.delete();
      }
    }
  }

  @JavascriptInterface
  public void start() {
    // Marks the page as ready, sends the current snapshot, then may start an automatic check.
    host.runOnUiThread(() -> {
      if (closed) return;
      uiReady = true;
      emit();
      scheduleCheck();
    });
  }

  @JavascriptInterface
  public void check() {
    host.runOnUiThread(() -> check(true));
  }

  @JavascriptInterface
  public void notes() {
    host.runOnUiThread(this::loadNotes);
  }

  @JavascriptInterface
  public void download() {
    host.runOnUiThread(this::downloadSelected);
  }

  @JavascriptInterface
  public void install() {
    host.runOnUiThread(this::openInstaller);
  }

  /**
   * Drops a ready APK that was deleted while the app was away, and after a return from the
   * settings screen shows "ready" or "permission" depending on whether the grant was given.
   */
  public void resumed() {
    if (!uiReady || closed) return;
    if (verified != null && !verified.isFile()) {
      verified = null;
      status("available");
    }
    if (permissionScreen) {
      permissionScreen = false;
      if (verified != null)
        status(host.getPackageManager().canRequestPackageInstalls() ? "ready" : "permission");
    }
    scheduleCheck();
  }

  public void close() {
    closed = true;
    // Interrupting the worker stops transfers at their next interrupt check in connect() or
    // boundedTime(); pending UI callbacks then see closed and discard their results.
    worker.shutdownNow();
  }

  /**
   * Automatic checks are skipped while an APK is ready, within 1 h of the last attempt, or within
   * 12 h of the last success; negative gaps from clock changes do not block. Example: lastTry 2 h
   * ago but lastGood 5 h ago still skips, while lastGood 13 h ago runs the check.
   */
  private void scheduleCheck() {
    if (verified != null || controllerBusy.getAsBoolean()) return;
    long now = System.currentTimeMillis();
    long lastAttempt = preferences.getLong("lastTry", 0L);
    long lastGood = preferences.getLong("lastGood", 0L);
    if (now - lastAttempt >= 0 && now - lastAttempt < HOUR) return;
    if (now - lastGood >= 0 && now - lastGood < 12L * HOUR) return;
    check(false);
  }

  /**
   * manual=true shows "controller", "checking" and "offline"; an automatic check fails silently
   * and keeps the previous state.
   */
  private void check(boolean manual) {
    if (closed || working || installed == null) return;
    if (controllerBusy.getAsBoolean()) {
      if (manual) status("controller");
      return;
    }
    working = true;
    if (manual) status("checking");
    // The attempt time is stored before the request, so failed attempts also count toward the
    // one-hour throttle.
    preferences.edit().putLong("lastTry", System.currentTimeMillis()).apply();
    worker.execute(() -> {
      try {
        String feed = loadIndex();
        // Parsing happens on the worker, so a malformed feed ends in the failure branch like a
        // network error.
        ReleaseIndex loaded = ReleaseIndex.read(feed, host.getPackageName());
        complete(() -> {
          ReleaseIndex next = loaded;
          // lastGood and the feed text are stored even when the feed offers nothing newer.
          preferences.edit().putLong("lastGood", System.currentTimeMillis())
              .putString("feed", feed).apply();
          // A different release invalidates the verified file and the notes, which belong to the
          // old one.
          if (available == null || !available.cacheName().equals(next.cacheName())) {
            verified = null;
            notesState = "";
            notesText = "";
          }
          if (!next.isNewer(version(installed))) next = null;
          available = next;
          // A verified file left from the same release lets the state jump straight to "ready".
          status(next == null ? "current" : verified == null ? "available" : "ready");
        });
      } catch (IOException | RuntimeException failed) {
        complete(() -> {
          if (manual) status("offline");
        });
      }
    });
  }

  /**
   * Each check and download task finishes here; working is cleared only on the UI thread, so a new
   * request cannot start while results are being applied. Notes loading does not use it and never
   * touches working.
   */
  private void complete(Runnable action) {
    host.runOnUiThread(() -> {
      if (closed) return;
      working = false;
      action.run();
      emit();
    });
  }

  private void loadNotes() {
    // Fetches only while nothing is loading or loaded; "missing" and "error" allow a retry.
    if (closed || available == null || "loading".equals(notesState)
        || "ready".equals(notesState)) return;
    // Captured so a result arriving after the offered release has changed is discarded at the
    // UI-thread check below.
    ReleaseIndex selected = available;
    notesState = "loading";
    emit();
    worker.execute(() -> {
      String state = "error";
      String text = "";
      try {
        HttpsURLConnection connection =
            connect("release-notes/" + selected.notesFileName(), 4_000);
        try (InputStream input = boundedTime(connection.getInputStream(), 9_000)) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            // Caps notes at 8192 bytes. Example: 8000 bytes buffered plus a 1024-byte read gives
            // 9024, so the notes end in "error".
            if (bytes.size() + read > 8192) throw new IOException("Oversize release notes");
            bytes.write(buffer, 0, read);
          }
          // A fresh decoder reports malformed UTF-8 by throwing instead of substituting, so
          // invalid bytes leave the state "error".
          text = StandardCharsets.UTF_8.newDecoder()
              .decode(ByteBuffer.wrap(bytes.toByteArray())).toString().trim();
          state = text.isEmpty() ? "missing" : "ready";
        } finally {
          disconnect(connection);
        }
      } catch (UpdateFailure failure) {
        // A 404 from the origins means the release has no notes; any other HTTP status stays
        // "error".
        state = failure.http == 404 ? "missing" : state;
      } catch (IOException | RuntimeException ignored) {
      }
      String finalState = state;
      String finalText = text;
      host.runOnUiThread(() -> {
        if (closed || available == null
            || !available.cacheName().equals(selected.cacheName())) return;
        notesState = finalState;
        notesText = finalText;
        emit();
      });
    });
  }

  private void downloadSelected() {
    if (closed || working || available == null || installed == null) return;
    if (controllerBusy.getAsBoolean()) {
      status("controller");
      return;
    }
    // An existing verified file skips the download and reports "ready".
    if (verified != null && verified.isFile()) {
      status("ready");
      return;
    }
    verified = null;
    ReleaseIndex target = available;
    working = true;
    httpStatus = 0;
    status("downloading");
    worker.execute(() -> {
      try {
        File ready = receiveApk(target);
        complete(() -> {
          verified = ready;
          status("ready");
        });
      } catch (IOException | RuntimeException failed) {
        // Failures without their own UI state are reported as "downloadNetwork" with HTTP status
        // 0.
        UpdateFailure failure = failed instanceof UpdateFailure
            ? (UpdateFailure) failed
            : new UpdateFailure("downloadNetwork", "APK transfer failed", 0, failed);
        Log.w(TAG, failure.state, failure);
        complete(() -> {
          httpStatus = failure.http;
          status(failure.state);
        });
      }
    });
  }

  /**
   * A retained APK is reused only if it passes both checks again. Otherwise the release is
   * streamed into a temporary file, checked, and renamed to its final name; the promoted flag
   * deletes the temporary file on every failure path.
   */
  private File receiveApk(ReleaseIndex release) throws IOException {
    if (!cache.isDirectory() && !cache.mkdirs()) {
      throw new UpdateFailure("downloadStorage", "No update cache");
    }
    File ready = new File(cache, release.cacheName());
    if (ready.isFile()) {
      try {
        try (InputStream cached = new FileInputStream(ready)) {
          // A null output stream means the cached bytes are only checked, not copied.
          release.verify(cached, null);
          verifyPackage(ready, release);
        }
        return ready;
      } catch (IOException | RuntimeException retainedApkIsInvalid) {
        // A retained APK that fails verification is deleted and downloaded again.
        ready.delete();
      }
    }
    final File part;
    try {
      // The "download-" prefix and ".apk" suffix match cleanInstalled()'s stale pattern, so an
      // abandoned temporary file is removed after an hour.
      part = File.createTempFile("download-", ".apk", cache);
    } catch (IOException createFailure) {
      throw new UpdateFailure("downloadStorage", "No temporary APK", 0, createFailure);
    }
    boolean promoted = false;
    try {
      HttpsURLConnection connection = connect("updates/" + release.fileName(), 10_000);
      try (InputStream input = boundedTime(connection.getInputStream(), 90_000)) {
        try (FileOutputStream file = openApkOutput(part)) {
          // The response is streamed through release.verify into the file; the wrapper relabels
          // write errors as "downloadStorage" so they are not shown as network failures.
          release.verify(input, new FilterOutputStream(file) {
            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
              try {
                out.write(bytes, offset, length);
              } catch (IOException cause) {
                throw new UpdateFailure("downloadStorage", "Write failed", 0, cause);
              }
            }
          });
        }
      } catch (ReleaseIndex.IntegrityException cause) {
        // A mismatch reported by release.verify becomes the "downloadIntegrity" state.
        throw new UpdateFailure("downloadIntegrity", "APK digest or size mismatch", 0, cause);
      } finally {
        disconnect(connection);
      }
      // The package is inspected only after the output stream is closed, so PackageManager reads
      // the complete file.
      verifyPackage(part, release);
      if (!part.renameTo(ready)) {
        throw new UpdateFailure("downloadStorage", "Could not finish APK download");
      }
      promoted = true;
      return ready;
    } finally {
      if (!promoted) part.delete();
    }
  }

  private static FileOutputStream openApkOutput(File part) throws IOException {
    try {
      return new FileOutputStream(part);
    } catch (IOException cannotOpenPart) {
      throw new UpdateFailure("downloadStorage", "Cannot open temporary APK", 0, cannotOpenPart);
    }
  }

  /**
   * The archive must parse, carry this app's package name, match the feed's version code and name
   * exactly, still be newer than the installed version, and have the same signer set as the
   * installed app. Example: installed signers {A} against archive signers {A, B} fail on length
   * and give "downloadSigner".
   */
  private void verifyPackage(File file, ReleaseIndex release) throws IOException {
    PackageManager manager = host.getPackageManager();
    final PackageInfo archive;
    Signature[] expected;
    final Signature[] actual;
    try {
      archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
      expected = signers(installed);
      // Query the legacy signatures when the installed info carries no signers.
      if (expected == null || expected.length == 0) expected = signers(
          manager.getPackageInfo(host.getPackageName(), PackageManager.GET_SIGNATURES));
      actual = readArchiveSigners(manager, file);
    } catch (RuntimeException | PackageManager.NameNotFoundException inspectionFailed) {
      throw new UpdateFailure(
          "downloadPackage", "PackageManager could not inspect the APK", 0, inspectionFailed);
    }
    if (archive == null
        || !host.getPackageName().equals(archive.packageName)
        || version(archive) != release.code
        || !release.versionName.equals(archive.versionName)
        || !release.isNewer(version(installed))) {
      throw new UpdateFailure("downloadPackage", "Wrong package or version");
    }
    // Equal lengths plus equal sets are required; either side being null or empty is also
    // rejected.
    if (expected == null || actual == null || expected.length == 0
        || expected.length != actual.length
        || !new HashSet<>(Arrays.asList(expected)).equals(new HashSet<>(Arrays.asList(actual)))) {
      throw new UpdateFailure("downloadSigner", "APK signing certificates unavailable or different");
    }
  }

  /** Signing-certificate query first on API 28+, legacy signature query as fallback. */
  private static Signature[] readArchiveSigners(PackageManager manager, File file) {
    // Returns null when both queries fail or find nothing, which verifyPackage() then rejects.
    String path = file.getAbsolutePath();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      try {
        Signature[] signatures = signers(manager.getPackageArchiveInfo(
            path, PackageManager.GET_SIGNING_CERTIFICATES));
        if (signatures != null && signatures.length != 0) return signatures;
      } catch (RuntimeException installableOnOlderApi) {
        Log.d(TAG, "Reading APK certificates through legacy PackageManager API", installableOnOlderApi);
      }
    }
    try {
      return signers(manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES));
    } catch (RuntimeException failed) {
      Log.d(TAG, "Reading APK certificates through legacy PackageManager API failed", failed);
      return null;
    }
  }

  private void openInstaller() {
    if (closed || working) return;
    // Only hand over a verified file while the activity has window focus.
    if (verified == null || !host.hasWindowFocus()) return;
    if (!verified.isFile()) {
      verified = null;
      status("available");
      return;
    }
    if (controllerBusy.getAsBoolean()) {
      status("controller");
      return;
    }
    try {
      // Without the unknown-sources grant, the settings screen for this package opens and
      // permissionScreen lets resumed() re-check when the user returns.
      if (!host.getPackageManager().canRequestPackageInstalls()) {
        permissionScreen = true;
        status("permission");
        host.startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + host.getPackageName())));
        return;
      }
      // Only the file name goes into the path of a content URI under the "<package>.updates"
      // authority.
      Uri uri = new Uri.Builder()
          .scheme(ContentResolver.SCHEME_CONTENT)
          .authority(host.getPackageName() + ".updates")
          .appendPath(verified.getName())
          .build();
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The URI is also set as ClipData so the read grant flag covers it.
      intent.setClipData(ClipData.newRawUri("Valviza APK", uri));
      host.startActivity(intent);
    } catch (RuntimeException failed) {
      // A failed launch, such as no activity handling the intent, clears the pending settings
      // return and reports "installFailed".
      permissionScreen = false;
      status("installFailed");
    }
  }

  /**
   * Tries each origin in turn and keeps the first failure unless a later failure carries an HTTP
   * status. Example: origin one answers 503 and origin two times out, so the 503 UpdateFailure is
   * thrown and its status reaches the UI.
   */
  private HttpsURLConnection connect(String relativePath, int readTimeout) throws IOException {
    IOException last = null;
    for (String origin : ORIGINS) {
      if (Thread.currentThread().isInterrupted()) throw new IOException("Update transfer stopped");
      try {
        return connectAt(origin, relativePath, readTimeout);
      } catch (IOException failed) {
        if (last == null || failed instanceof UpdateFailure) last = failed;
      }
    }
    throw last == null ? new IOException("Update service unavailable") : last;
  }

  private HttpsURLConnection connectAt(
      String origin, String relativePath, int readTimeout) throws IOException {
    HttpsURLConnection connection =
        (HttpsURLConnection) new URL(origin + relativePath).openConnection();
    connection.setUseCaches(false);
    // Redirects are not followed, so a 3xx response counts as a non-200 failure.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(5_000);
    connection.setReadTimeout(readTimeout);
    // Identity encoding keeps the bytes read equal to the body the server sent, with no
    // transparent decompression.
    connection.setRequestProperty("Accept-Encoding", "identity");
    try {
      int response = connection.getResponseCode();
      if (response != HttpsURLConnection.HTTP_OK) {
        throw new UpdateFailure("downloadHttp",
            "Update service returned HTTP " + response, response, null);
      }
      return connection;
    } catch (IOException | RuntimeException failure) {
      // Any failed candidate is closed before the next origin, including late TLS or HTTP failures.
      disconnect(connection);
      throw failure;
    }
  }

  private void disconnect(HttpsURLConnection connection) {
    connection.disconnect();
  }

  /**
   * Sets one deadline for the whole stream, checked before each read; a read already blocked is
   * bounded only by the connection's read timeout.
   */
  private static InputStream boundedTime(InputStream source, long milliseconds) {
    long deadline = SystemClock.elapsedRealtime() + milliseconds;
    return new FilterInputStream(source) {
      @Override public int read(byte[] buffer, int offset, int count) throws IOException {
        if (Thread.currentThread().isInterrupted()
            || SystemClock.elapsedRealtime() > deadline) {
          throw new IOException("Update transfer timed out or stopped");
        }
        return super.read(buffer, offset, count);
      }
    };
  }

  private String loadIndex() throws IOException {
    // Same 8192-byte cap as the notes, but new String substitutes malformed UTF-8 instead of
    // failing.
    HttpsURLConnection connection = connect("updates/index-v1.tsv", 5_000);
    try (InputStream input = boundedTime(connection.getInputStream(), 15_000)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (bytes.size() + read > 8192) throw new IOException("Oversize release feed");
        bytes.write(buffer, 0, read);
      }
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      disconnect(connection);
    }
  }

  private void status(String value) {
    state = value;
    emit();
  }

  /**
   * Sends a full snapshot each time, so the page never merges partial updates; "ready" re-checks
   * that the file still exists, and the script calls render only if the page defines the object.
   */
  private void emit() {
    if (!uiReady || closed) return;
    try {
      JSONObject out = new JSONObject()
          .put("state", state)
          .put("busy", working)
          .put("installed", installed == null ? "—" : installed.versionName)
          .put("newVersion", available == null ? "" : available.versionName)
          .put("newVersionCode", available == null ? 0 : available.code)
          .put("releaseKey", available == null ? "" : available.cacheName())
          .put("notesState", notesState)
          .put("notesText", notesText)
          .put("ready", verified != null && verified.isFile())
          .put("http", httpStatus);
      view.evaluateJavascript(
          "if(window.ValvizaAppUpdate){window.ValvizaAppUpdate.render(" + out + ");}", null);
    } catch (JSONException ignored) {
    }
  }

  /** Failure carrying the UI state to report and an optional HTTP status. */
  private static final class UpdateFailure extends IOException {
    /**
     * UI state reported by status() when this failure ends a download.
     */
    final String state;
    /**
     * HTTP status of the failing response, or 0 when the failure did not come from an HTTP status.
     */
    final int http;

    UpdateFailure(String state, String message) {
      this(state, message, 0, null);
    }

    UpdateFailure(String state, String message, int http, Exception cause) {
      super(message, cause);
      this.state = state;
      this.http = http;
    }
  }
}
