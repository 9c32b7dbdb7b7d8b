/*
 * Hosts a locked-down WebView control page for a remote heating controller and connects it to a
 * background LegacySession thread that talks to the server. Page-to-native calls come in through
 * the ValvizaRemote bridge, and native-to-page events go out through emit, which stays silent
 * until the page has finished loading. Lifecycle callbacks start and stop the session. A
 * generation counter makes any session callbacks queued before a stop land as no-ops. Phone push
 * and release notifications run on PhonePush.TASKS, and their results are always posted back to
 * the UI thread before the page's push panel is redrawn.
 */
package ru.valviza.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

import ru.valviza.update.AppUpdater;

public final class RemoteActivity extends Activity {
    private SharedPreferences accounts;
    private WebView view;
    private boolean pageReady;
    private boolean started;
    private Account account;
    private X509Certificate certificate;
    private LegacySession session;
    private Thread worker;
    /**
     * Shown to the page in the "defaults" event once loading finishes. A certificate-loading
     * failure overwrites an account-restore message, so only the last failure is reported.
     */
    private String restoreError = "";
    /**
     * Comes from the launching intent's device extra and is replaced by each "state" event's key.
     * Logout clears it. It is passed to every new session and checked before push registration.
     */
    private String preferredInstallation = "";
    private boolean authenticated;
    private boolean pushBusy;
    private static final int REQUEST_PUSH = 419;
    private static final String LIGHT_THEME = "light-theme";
    private String pendingPushDevice = "";
    /**
     * Release number waiting to be opened in the page once it is ready; values below 27, including
     * the default 0, are never opened.
     */
    private int pendingRelease = 0;
    /**
     * Set only by a fresh login. It decides whether the account is saved on authentication and
     * whether an auth or error event drops the account or reports a saved-session error.
     */
    private boolean saveAfterAuthentication;
    /**
     * Bumped by each stop(); a session callback runs only if the value it captured still matches.
     */
    private int generation;
    private AppUpdater appUpdater;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferredInstallation =
                PhonePush.device(getIntent().getStringExtra(PhonePush.DEVICE_EXTRA));
        pendingRelease = getIntent().getIntExtra(PhonePush.RELEASE_EXTRA, 0);
        accounts = getSharedPreferences("valviza-remote", MODE_PRIVATE);
        // A stored account that cannot be restored is erased, so the next launch does not hit the
        // same failure.
        try { account = Account.restore(accounts); } catch (Exception ignored) {
            Account.clear(accounts);
            restoreError = "Сохранённая сессия недоступна. Войдите снова.";
        }
        // The bundled certificate is needed only when connecting to the default host; a failure
        // here blocks only that host, in start().
        try (InputStream pin = getAssets().open("remote/server.crt")) {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(pin);
        } catch (Exception ignored) {
            restoreError = "Сертификат сервера отсутствует в APK. Установите полный комплект.";
        }
        view = new WebView(this);
        // The theme is applied before the page loads, so the window and the WebView already have
        // the saved background colour.
        applyTheme(getPreferences(MODE_PRIVATE).getBoolean(LIGHT_THEME, false));
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // The page itself cannot load anything from the network; server traffic goes through the
        // session thread instead.
        settings.setBlockNetworkLoads(true);
        view.setWebViewClient(new WebViewClient() {
            // Events are dropped until pageReady is set, so the defaults, the push state and the
            // first session start all wait for this callback. If onStart ran earlier with a
            // restored account, the session starts here.
            @Override public void onPageFinished(WebView v, String url) {
                pageReady = true;
                emit("defaults", LegacySession.obj(
                        "host", Account.DEFAULT_HOST,
                        "port", Account.DEFAULT_PORT,
                        "message", restoreError));
                pushState(null);
                openPendingRelease();
                if (started && account != null && session == null) start();
            }
            // Returning true for every URL keeps the WebView on the bundled asset page; links
            // never navigate away.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v,
                    WebResourceRequest request) {
                return true;
            }
        });
        view.addJavascriptInterface(new Bridge(), "ValvizaRemote");
        // The updater gets the same WebView and is exposed to the page as a second JavaScript
        // interface.
        appUpdater = new AppUpdater(this, view, () -> false);
        view.addJavascriptInterface(appUpdater, "ValvizaAppUpdates");
        setContentView(view);
        view.loadUrl("file:///android_asset/remote/index.html");
    }
    /**
     * For example, light=true gives the background rgb(246,244,239) and sets both light-bar-icon
     * flags, so the bar icons turn dark. light=false gives rgb(16,18,20) and clears only those two
     * flags, keeping the other system UI flags.
     */
    private void applyTheme(boolean light) {
        int background = light ? Color.rgb(246, 244, 239) : Color.rgb(16, 18, 20);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        view.setBackgroundColor(background);
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        int icons = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decor.setSystemUiVisibility(light ? flags | icons : flags & ~icons);
    }
    @Override protected void onStart() {
        super.onStart();
        started = true;
        // If the page is not ready yet, onPageFinished starts the session instead.
        if (pageReady && account != null && session == null) start();
    }
    @Override protected void onStop() {
        started = false;
        // stop() bumps the generation, so session events already queued on the UI thread are
        // ignored after the activity leaves the screen.
        stop();
        super.onStop();
    }
    @Override protected void onResume() {
        super.onResume();
        if (appUpdater != null) appUpdater.resumed();
        pushState(null);
        // The refresh and release sync run off the UI thread; the push panel is redrawn on the UI
        // thread only after both finish.
        if (PhonePush.enabled(this)) PhonePush.TASKS.execute(() -> {
            PhonePush.refresh(getApplicationContext(), false);
            PhonePush.syncRelease(getApplicationContext(), false);
            runOnUiThread(() -> pushState(null));
        });
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent replaces any release still waiting to open, and a missing extra resets it
        // to 0.
        pendingRelease = intent.getIntExtra(PhonePush.RELEASE_EXTRA, 0);
        openPendingRelease();
        String device = PhonePush.device(intent.getStringExtra(PhonePush.DEVICE_EXTRA));
        // An empty device or the same device keeps the current session. A different one restarts
        // it so the new installation is preferred.
        if (device.isEmpty() || device.equals(preferredInstallation)) return;
        preferredInstallation = device;
        if (started && pageReady && account != null) start();
    }
    private void openPendingRelease() {
        int release = pendingRelease;
        // The pending value is cleared only once it has been sent, so an early call leaves it for
        // onPageFinished.
        if (!pageReady || release < 27) return;
        pendingRelease = 0;
        // The release is an int concatenated straight into the script, so 30 gives
        // openRelease(30). The window check makes the call a no-op when the page lacks that
        // object.
        view.evaluateJavascript(
                "if(window.ValvizaAppUpdate){"
                        + "window.ValvizaAppUpdate.openRelease(" + release + ");}", null);
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                     int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != REQUEST_PUSH) return;
        // The device recorded when permission was requested is used. If the installation changed
        // meanwhile, startPush refuses it.
        String device = pendingPushDevice;
        pendingPushDevice = "";
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            startPush(device);
        else pushState("Android не разрешил уведомления.");
    }
    private void pushState(String message) {
        // After destruction the WebView has been destroyed, so nothing is sent to it.
        if (isDestroyed()) return;
        emit("androidPush", LegacySession.obj(
                "busy", pushBusy,
                "device", PhonePush.bound(this),
                "ready", authenticated && PhonePush.supported(account, preferredInstallation),
                "releaseEnabled", PhonePush.releaseEnabled(this),
                "releaseBusy", releaseBusy,
                "releaseMessage", PhonePush.releaseMessage(this),
                "message", message == null ? PhonePush.stateMessage(this) : message));
    }
    private void startPush(String device) {
        // The account is captured now, so the background registration uses it even if a logout or
        // new login replaces the field.
        Account current = account;
        if (!authenticated || !PhonePush.supported(current, device)
                || !device.equals(preferredInstallation)) {
            pushState("Сначала войдите и откройте нужную котельную.");
            return;
        }
        // Only one registration or disable runs at a time; pushBusy is cleared only on the UI
        // thread when the task reports back.
        if (pushBusy) return;
        pushBusy = true;
        pushState("Подключаем уведомления…");
        PhonePush.TASKS.execute(() -> {
            String message = null;
            try { PhonePush.register(getApplicationContext(), current, device); }
            catch (Exception all) { message = PhonePush.message(all); }
            String result = message;
            runOnUiThread(() -> { pushBusy = false; pushState(result); });
        });
    }
    private boolean releaseBusy;
    /**
     * The session is stopped before the bridges are removed and the view is destroyed, so no
     * callback reaches a destroyed WebView.
     */
    @Override protected void onDestroy() {
        stop();
        view.removeJavascriptInterface("ValvizaRemote");
        if (appUpdater != null) appUpdater.close();
        view.removeJavascriptInterface("ValvizaAppUpdates");
        view.destroy();
        super.onDestroy();
    }
    private void start() {
        // Any previous session is always stopped first, so at most one session and worker thread
        // exist.
        stop();
        Account current = account;
        if (current == null || !started) return;
        // Only the default host is pinned to the bundled certificate; other hosts get a null
        // certificate.
        if (Account.DEFAULT_HOST.equals(current.host) && certificate == null) {
            emit("error", LegacySession.obj("message",
                    "В приложении отсутствует сертификат сервера VALVIZA."));
            return;
        }
        // Callbacks from an older session are ignored once stop() bumps the generation.
        int epoch = generation;
        emit("connecting", LegacySession.obj(
                "host", current.host, "port", current.port, "email", current.email()));
        session = new LegacySession(current,
                Account.DEFAULT_HOST.equals(current.host) ? certificate : null,
                preferredInstallation, (event, payload) -> runOnUiThread(() -> {
            if (generation != epoch || !started) return;
            // Keeps the installation the server reports, so a restart reconnects to the same one.
            if ("state".equals(event))
                preferredInstallation = payload.optString("key");
            if ("authenticated".equals(event)) authenticated = true;
            if ("offline".equals(event)) authenticated = false;
            JSONObject outgoing = payload;
            // A fresh login is saved only after it authenticates. If saving fails, the event still
            // goes out, but its payload is rebuilt with a warning, and the flag stays set.
            if ("authenticated".equals(event) && saveAfterAuthentication) {
                try {
                    current.save(accounts);
                    saveAfterAuthentication = false;
                } catch (Exception ignored) {
                    outgoing = copyWithMessage(payload,
                            "Телефон не смог сохранить вход. После закрытия потребуется пароль.");
                }
            }
            // An auth or error event always ends the session. For a fresh login the account is
            // dropped and the event is forwarded. For a restored or already saved account, the
            // page gets "savedError" instead and the account stays in memory.
            if ("auth".equals(event) || "error".equals(event)) {
                boolean savingStarted = saveAfterAuthentication;
                stop();
                if (savingStarted) {
                    account = null;
                } else {
                    emit("savedError", copyWithMessage(payload, payload.optString("message")));
                    return;
                }
            }
            emit(event, outgoing);
            if ("authenticated".equals(event) || "offline".equals(event)
                    || "state".equals(event)) pushState(null);
        }));
        // The session runs on its own thread; its callbacks reach the UI thread through
        // runOnUiThread.
        worker = new Thread(session, "Valviza Blynk Legacy");
        worker.start();
    }
    /**
     * Only host, port and email are carried over; any other keys in the source payload are
     * dropped.
     */
    private static JSONObject copyWithMessage(JSONObject source, String message) {
        return LegacySession.obj("host", source.optString("host"),
                "port", source.optInt("port"), "email", source.optString("email"),
                "message", message);
    }
    private void stop() {
        // The generation is bumped before closing, so events the closing session is still posting
        // are discarded.
        generation++;
        authenticated = false;
        LegacySession current = session;
        if (current != null) current.close();
        if (worker != null) worker.interrupt();
        session = null;
        worker = null;
    }
    /**
     * For example, emit("logout", {}) runs window.valvizaEvent("logout",{});. U+2028 and U+2029
     * are legal inside JSON but end lines in older JavaScript string literals, so they are
     * escaped.
     */
    private void emit(String event, JSONObject payload) {
        if (!pageReady) return;
        String script = "window.valvizaEvent(" + JSONObject.quote(event) + ","
                + payload.toString().replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029") + ");";
        view.evaluateJavascript(script, null);
    }
    /**
     * JavascriptInterface methods are called on a WebView background thread, so methods that touch
     * activity state or the view post their work with runOnUiThread.
     */
    private final class Bridge {
        @JavascriptInterface public void login(String email, String password,
                                               String host, int port) {
            runOnUiThread(() -> {
                if (!started) return;
                try {
                    // An IllegalArgumentException here is reported as bad credentials, host or
                    // port. Any other failure is reported as being unable to prepare the secure
                    // login.
                    Account next = new Account(host, port, LegacyWire.loginBody(email, password));
                    // A login with a different email, host or port turns off push registered for
                    // the previous account.
                    if (account != null && (!account.email().equals(next.email())
                            || !account.host.equals(next.host) || account.port != next.port))
                        PhonePush.disable(getApplicationContext(), null);
                    account = next;
                    saveAfterAuthentication = true;
                    start();
                } catch (IllegalArgumentException ignored) {
                    emit("auth", LegacySession.obj("message",
                            "Проверьте логин, пароль, адрес сервера и порт от 1 до 65535."));
                } catch (Exception ignored) {
                    emit("auth", LegacySession.obj("message",
                            "Не удалось подготовить защищённый вход."));
                }
            });
        }
        @JavascriptInterface public boolean lightTheme() {
            // Only reads the preference, so it runs directly on the bridge thread.
            return getPreferences(MODE_PRIVATE).getBoolean(LIGHT_THEME, false);
        }
        @JavascriptInterface public void setLightTheme(boolean enabled) {
            // The choice is stored asynchronously with apply(); the window colours change on the
            // UI thread.
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean(LIGHT_THEME, enabled).apply();
            runOnUiThread(() -> applyTheme(enabled));
        }
        @JavascriptInterface public void logout() {
            runOnUiThread(() -> {
                stop();
                account = null;
                preferredInstallation = "";
                // Clears the stored account as well as the in-memory one, so the next launch does
                // not restore it.
                Account.clear(accounts);
                PhonePush.disable(getApplicationContext(), null);
                emit("logout", LegacySession.obj());
                pushState(null);
            });
        }
        @JavascriptInterface public boolean phonePushSupported() { return true; }
        @JavascriptInterface public void setReleasePush(boolean enabled) {
            runOnUiThread(() -> {
                // Ignored while push is off or a sync is already running. The new setting is
                // stored before the forced sync starts.
                if (!PhonePush.enabled(RemoteActivity.this) || releaseBusy) return;
                PhonePush.setRelease(RemoteActivity.this, enabled);
                releaseBusy = true;
                pushState(null);
                PhonePush.TASKS.execute(() -> {
                    PhonePush.syncRelease(getApplicationContext(), true);
                    runOnUiThread(() -> { releaseBusy = false; pushState(null); });
                });
            });
        }
        @JavascriptInterface public void enablePhonePush() {
            runOnUiThread(() -> {
                if (!authenticated || !PhonePush.supported(account, preferredInstallation)) {
                    pushState("Сначала войдите и откройте нужную котельную.");
                    return;
                }
                if (!PhonePush.providerAvailable(RemoteActivity.this)) {
                    pushState("Для пушей нужны работающие сервисы Google Play.");
                    return;
                }
                // From Android 13, notifications need a runtime permission. The device is
                // remembered so onRequestPermissionsResult can continue with it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                        Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingPushDevice = preferredInstallation;
                    requestPermissions(
                            new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQUEST_PUSH);
                } else startPush(preferredInstallation);
            });
        }
        @JavascriptInterface public void disablePhonePush() {
            runOnUiThread(() -> {
                if (pushBusy) return;
                pushBusy = true;
                pushState("Отключаем уведомления…");
                // pushBusy is cleared in the completion callback, so another enable or disable is
                // refused until the disable has finished.
                PhonePush.disable(getApplicationContext(), () -> runOnUiThread(() -> {
                    pushBusy = false;
                    pushState(null);
                }));
            });
        }
        @JavascriptInterface
        public void action(String type, String key, int pin, int value) {
            runOnUiThread(() -> {
                // The action goes to the session unchanged; when submit refuses it, or there is no
                // session, the user is told to wait for the connection.
                if (!started || session == null
                        || !session.submit(type, key, pin, value))
                    emit("notice", LegacySession.obj("message",
                            "Операция недоступна. Дождитесь подключения к серверу."));
            });
        }
    }
}
