/*
 * Keeps one installation subscribed to server push for a chosen boiler device, and shows the
 * boiler and release messages that arrive. register fetches Firebase options from the push API on
 * first use and gets a messaging token. It registers the token under a random installation id and
 * proof, then stores the result in private preferences. schedule and refresh renew the
 * subscription from JobScheduler jobs, disable tears it down on the single-thread TASKS executor,
 * and receive checks each incoming data message against the stored installation, device and expiry
 * before posting anything. The consent counter lets a running register detect that disable
 * happened while it waited on the network.
 */
package ru.valviza.remote;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Push registration, refresh, teardown and display for one installation, kept in the
 * "valviza-phone-push" preferences file. The "enabled" flag gates every path that shows or renews
 * anything.
 */
final class PhonePush {
    /**
     * Base of every request URL; api appends the method name, such as config or register, directly
     * after it, so it has to end with a slash.
     */
    private static final String API = "https://push-service.example/valviza-push/api/android/";
    /** The server push is offered for; the valviza.push.host system property points it elsewhere. */
    private static final String PUSH_HOST = System.getProperty("valviza.push.host", "203.0.113.6");
    /**
     * Channel for boiler events, created at high importance; permitted treats a blocked channel as
     * no permission.
     */
    private static final String CHANNEL = "valviza-boiler-events";
    /**
     * Separate channel for release announcements, created at low importance, so it can be blocked
     * without silencing boiler events.
     */
    private static final String RELEASE_CHANNEL = "valviza-update-announcements";
    private static final int DAILY_JOB = 48731;
    /**
     * The rotation job takes the next id so that cancel and getPendingJob can tell it apart from
     * the periodic job.
     */
    static final int ROTATION_JOB = DAILY_JOB + 1;
    static final String DEVICE_EXTRA = "valviza.notification.device";
    static final String RELEASE_EXTRA = "valviza.notification.release";
    /**
     * One worker thread, so teardown tasks run strictly in submission order.
     */
    static final ExecutorService TASKS = Executors.newSingleThreadExecutor();
    /**
     * Generation counter that disable increments; register reads it before its network calls and
     * aborts if it has changed by the time the server answers.
     */
    private static final AtomicLong consent = new AtomicLong();

    /**
     * Every key this class uses lives in this one private file, so all methods share the same
     * state through it.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("valviza-phone-push", Context.MODE_PRIVATE);
    }

    /**
     * Accepts only "number-number" with no leading zeros, at most ten digits before the dash and
     * five after. For example "12-3" passes, while "012-3", "12" and null all give "", which
     * callers treat as no device.
     */
    static String device(String value) {
        return value != null && value.matches("(?:0|[1-9][0-9]{0,9})-(?:0|[1-9][0-9]{0,4})")
                ? value : "";
    }

    /**
     * Only an exact SUCCESS counts, so services that need an update or are disabled count as
     * unavailable.
     */
    static boolean providerAvailable(Context context) {
        return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * On Android 13 and later the runtime POST_NOTIFICATIONS grant is required first. After that,
     * app notifications must be on and the boiler channel must not be blocked; a channel not yet
     * created (null) counts as allowed.
     */
    static boolean permitted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return manager.areNotificationsEnabled()
                && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("enabled", false);
    }

    /**
     * Reports the stored device only while push is enabled, so a disabled installation shows no
     * bound device even if the key is still present.
     */
    static String bound(Context context) {
        return enabled(context) ? prefs(context).getString("device", "") : "";
    }

    /**
     * Falls back to 0 when the package lookup fails, and a 0 makes syncRelease stop at its
     * minimum-version check.
     */
    private static int versionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            return 0;
        }
    }

    static boolean releaseEnabled(Context context) {
        return prefs(context).getBoolean("release-opted", false);
    }

    /**
     * Checks run in order: push enabled, release opt-in, OS permission and release channel not
     * blocked, then server confirmation. Confirmation counts only when it was recorded for this
     * exact build; after an update from code 30 to 31, a stored sync code of 30 leads to the last
     * message.
     */
    static String releaseMessage(Context context) {
        SharedPreferences settings = prefs(context);
        if (!enabled(context)) return "Сначала включите уведомления котельной.";
        if (!settings.getBoolean("release-opted", false)) {
            return "Уведомления о новых версиях выключены. Аварийные пуши не меняются.";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(RELEASE_CHANNEL);
        if (!permitted(context) || channel != null &&
                channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return "Android отключил показ уведомлений об обновлениях.";
        }
        if (settings.getInt("release-sync-code", 0) == versionCode(context)
                && settings.getBoolean("release-sync-opted", false)) {
            return "Уведомления о новых версиях включены.";
        }
        return "Настройка ещё не подтверждена сервером. Проверьте подключение.";
    }

    /**
     * Stores the opt-in synchronously but does not contact the server; syncRelease does that. On
     * opt-out it removes the last shown announcement, using the same "phone-release-<code>" tag
     * and id 2 that receiveRelease posts with.
     */
    static void setRelease(Context context, boolean enabled) {
        SharedPreferences settings = prefs(context);
        settings.edit().putBoolean("release-opted", enabled).commit();
        if (!enabled) {
            int seen = settings.getInt("release-last-seen", 0);
            if (seen > 0) context.getSystemService(NotificationManager.class)
                    .cancel("phone-release-" + seen, 2);
        }
    }

    /**
     * Sends the release opt-in to the server and records the confirmed pair (version code, flag)
     * locally.
     */
    static void syncRelease(Context context, boolean runsOnBackground) {
        if (!enabled(context)) return;
        SharedPreferences settings = prefs(context);
        int current = versionCode(context);
        boolean enabled = settings.getBoolean("release-opted", false);
        String installation = settings.getString("installation", "");
        String proof = settings.getString("proof", "");
        // Stops when the build's version code is below 27, or when no successful register has
        // stored an installation and proof yet.
        if (current < 27 || installation.isEmpty() || proof.isEmpty()) return;
        // Foreground callers skip the request when the confirmed state already matches this build
        // and flag; background callers always resend.
        if (!runsOnBackground && settings.getInt("release-sync-code", 0) == current
                && settings.getBoolean("release-sync-opted", false) == enabled) return;
        // Any failure, including a PushError from api, is swallowed, and the sync keys stay
        // unchanged. releaseMessage then keeps reporting the setting as unconfirmed, and a later
        // call retries.
        try {
            JSONObject reply = api("release-settings", new JSONObject()
                    .put("installation", installation).put("proof", proof)
                    .put("versionCode", current).put("enabled", enabled));
            // The reply must echo this version and flag. The installation and the local opt-in
            // must also be unchanged after the request, otherwise a confirmation for a replaced
            // identity or a flipped switch would be stored.
            if (reply.optBoolean("ok") && reply.optInt("versionCode") == current &&
                    reply.optBoolean("enabled") == enabled &&
                    installation.equals(settings.getString("installation", "")) &&
                    releaseEnabled(context) == enabled) {
                settings.edit().putInt("release-sync-code", current)
                        .putBoolean("release-sync-opted", enabled).commit();
            }
        } catch (Exception ordinary) {
        }
    }

    /**
     * When push is disabled it shows the failure text that deactivate saved, if any. "until" holds
     * Unix seconds from the server, so a missing value (0) reads as expired.
     */
    static String stateMessage(Context context) {
        SharedPreferences settings = prefs(context);
        if (!enabled(context)) {
            return settings.getString("failure",
                    "Уведомления выключены на этом устройстве.");
        }
        if (!permitted(context)) {
            return "Android не разрешает уведомления. Проверьте системные настройки приложения.";
        }
        if (settings.getLong("until", 0) <= seconds()) {
            return "Подписка требует продления. Откройте настройки, когда появится связь.";
        }
        return "Уведомления включены. Приложение можно закрыть.";
    }

    /**
     * Restores Firebase from cached options, so messaging works at startup without a network round
     * trip, then makes sure the daily job exists. Errors such as corrupt cached JSON are ignored.
     */
    static void initialize(Context context) {
        try {
            String stored = prefs(context).getString("firebase-options", "");
            if (!stored.isEmpty()) {
                init(context, new JSONObject(stored));
            }
            if (enabled(context)) schedule(context, false);
        } catch (Exception ordinary) {
        }
    }

    /**
     * Synchronized and guarded on existing apps, so concurrent callers create the default app at
     * most once. A missing key among the four throws a JSONException to the caller.
     */
    private static synchronized void init(Context context, JSONObject config) throws Exception {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId(config.getString("appId"))
                .setApiKey(config.getString("apiKey"))
                .setGcmSenderId(config.getString("senderId"))
                .setProjectId(config.getString("projectId"))
                .build());
    }

    /**
     * Fetches the options with a GET only when no Firebase app exists. They are cached only after
     * init succeeded, so options that fail to initialize are not stored.
     */
    private static void ensureConfigured(Context context) throws Exception {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        JSONObject config = api("config", null);
        init(context, config);
        prefs(context).edit().putString("firebase-options", config.toString()).commit();
    }

    /**
     * Sends a JSON POST when request is non-null and a GET otherwise. It returns the parsed body
     * only for HTTP 200; every other outcome throws PushError carrying the status code.
     */
    private static JSONObject api(String method, JSONObject request) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(API + method).openConnection();
        // Redirects are not followed, so a 3xx reaches the status check below and ends as a
        // PushError.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6_000);
        connection.setReadTimeout(28_000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (request != null) {
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length mode sets Content-Length and streams the body without extra
                // buffering.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Non-200 replies are read from the error stream, so the server's JSON error text can
            // reach the user; that stream may be null when there is no body.
            try (InputStream input = code == 200
                    ? connection.getInputStream() : connection.getErrorStream()) {
                if (input == null) {
                    throw new PushError(code,
                            "Сервер уведомлений временно недоступен.");
                }
                // Replies larger than 8 KiB are rejected.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before each write: 8000 bytes already buffered plus a
                    // 1024-byte read gives 9024, above 8192, so it throws; a total of exactly 8192
                    // is accepted.
                    if (buffer.size() + read > 8_192) {
                        throw new PushError(code,
                                "Некорректный ответ сервера уведомлений.");
                    }
                    buffer.write(chunk, 0, read);
                }
                JSONObject reply;
                try {
                    reply = new JSONObject(new String(buffer.toByteArray(),
                            StandardCharsets.UTF_8));
                } catch (Exception malformed) {
                    // A body that is not JSON, with any status code, ends as this message.
                    throw new PushError(code,
                            "На сервере ещё не установлена поддержка Android-уведомлений.");
                }
                // A non-200 status with a JSON body uses the server's "error" field when present.
                if (code != 200) {
                    throw new PushError(code, reply.optString("error",
                            "Сервер не подтвердил операцию."));
                }
                return reply;
            }
        } finally {
            // Runs on every path, including the throws above.
            connection.disconnect();
        }
    }

    /**
     * PushError messages are meant for the user; any other exception, such as a timeout or I/O
     * error, gets the generic connectivity text.
     */
    static String message(Exception error) {
        return error instanceof PushError ? error.getMessage()
                : "Не удалось связаться со службой уведомлений. Попробуйте ещё раз.";
    }

    /**
     * Unix seconds, the same unit as the stored "until" and "retry-after".
     */
    private static long seconds() {
        return System.currentTimeMillis() / 1_000;
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding or line breaks give a 43-character
     * string.
     */
    private static String random() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Push is offered only for accounts on PUSH_HOST at the default port with a valid device id; a
     * null account gives false.
     */
    static boolean supported(Account account, String selectedDevice) {
        return account != null && !device(selectedDevice).isEmpty()
                && PUSH_HOST.equals(account.host) && account.port == Account.DEFAULT_PORT;
    }

    /**
     * The order matters: consent is captured before any check or network call, the session is
     * verified only after the server answered, and local state is committed before the channel,
     * job and release sync are set up.
     */
    static void register(Context context, Account account, String selectedDevice) throws Exception {
        long captured = consent.get();
        if (!supported(account, selectedDevice)) {
            throw new PushError(400, "Выберите котельную на сервере VALVIZA после входа.");
        }
        if (!providerAvailable(context)) throw new PushError(400,
                "Для пушей нужны работающие сервисы Google Play.");
        if (!permitted(context)) throw new PushError(400,
                "Разрешите уведомления в системных настройках VALVIZA Онлайн.");
        ensureConfigured(context);

        SharedPreferences settings = prefs(context);
        // The limit of -1 keeps empty trailing fields; element 0 is used as the email and element
        // 1 as the digest, so at least two fields are expected.
        String[] login = account.login.split(LegacyWire.SEP, -1);
        String installation = settings.getString("installation", "");
        String proof = settings.getString("proof", "");
        // The stored identity is reused only for the same account email; otherwise a fresh
        // installation and proof are made, so one account never takes over another's subscription.
        if (installation.isEmpty() || proof.isEmpty()
                || !login[0].equals(settings.getString("account", ""))) {
            installation = random();
            proof = random();
        }
        // Waits up to 15 seconds for the token; a timeout throws TimeoutException, which message
        // maps to the generic text.
        String token = Tasks.await(FirebaseMessaging.getInstance().getToken(),
                15, TimeUnit.SECONDS);
        JSONObject reply = api("register", new JSONObject()
                .put("email", login[0]).put("digest", login[1]).put("device", selectedDevice)
                .put("installation", installation).put("proof", proof).put("token", token));
        // The server must confirm ok, echo the same device and return an expiry in the future; an
        // until equal to the current second already fails.
        long until = reply.optLong("until");
        if (!reply.optBoolean("ok") || !selectedDevice.equals(reply.optString("device"))
                || until <= seconds()) {
            throw new PushError(500, "Сервер не подтвердил подписку.");
        }
        // Re-reads the stored session after the network call. If the user logged out, switched
        // login or disabled push meanwhile, the new server subscription is revoked and the call
        // fails with 403.
        Account current = Account.restore(context.getSharedPreferences("valviza-remote",
                Context.MODE_PRIVATE));
        if (current == null || !current.login.equals(account.login)
                || consent.get() != captured) {
            revoke(installation, proof);
            throw new PushError(403, "Сессия изменена. Войдите снова.");
        }
        // retry-after is set 43,200 seconds (12 hours) ahead, and periodic refresh runs skip until
        // then. Removing "failure" clears the text saved by deactivate.
        SharedPreferences.Editor edit = settings.edit()
                .putString("installation", installation).putString("proof", proof)
                .putString("account", login[0]).putString("device", selectedDevice)
                .putLong("until", until).putLong("retry-after", seconds() + 43_200)
                .putBoolean("enabled", true).remove("failure");
        /* A new installation identity has to sync its release setting again. */
        if (!installation.equals(settings.getString("installation", ""))) {
            edit.remove("release-sync-code").remove("release-sync-opted");
        }
        // commit returns false when nothing was written; the server subscription is then revoked
        // so it does not outlive the local state.
        if (!edit.commit()) {
            revoke(installation, proof);
            throw new PushError(500, "Телефон не смог сохранить подписку.");
        }
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        // Creating a channel that already exists does not lower the importance the user chose, so
        // this call is repeatable.
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "События котельной",
                        NotificationManager.IMPORTANCE_HIGH));
        // The periodic job is a no-op if already pending; release sync failures are swallowed, so
        // they never fail registration.
        schedule(context, false);
        syncRelease(context, false);
    }

    /**
     * Best effort only: skipped when either credential is empty, and every error is ignored.
     */
    private static void revoke(String installation, String proof) {
        if (installation.isEmpty() || proof.isEmpty()) return;
        try {
            api("revoke", new JSONObject().put("installation", installation).put("proof", proof));
        } catch (Exception ordinary) {
        }
    }

    /**
     * Changes local state only: saves the message for stateMessage, cancels both jobs and removes
     * all of the app's notifications. The installation and proof stay stored so that callers can
     * still revoke them.
     */
    private static void deactivate(Context context, String message) {
        prefs(context).edit().putBoolean("enabled", false)
                .putString("failure", message).commit();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(DAILY_JOB);
        scheduler.cancel(ROTATION_JOB);
        context.getSystemService(NotificationManager.class).cancelAll();
    }

    /**
     * Increments consent first, so a register in flight aborts at its session check, and
     * deactivates right away so the UI shows the off state at once. Server revoke, token deletion
     * and key removal then run on TASKS, and completion runs on that thread.
     */
    static void disable(Context context, Runnable completion) {
        consent.incrementAndGet();
        SharedPreferences settings = prefs(context);
        String installation = settings.getString("installation", "");
        String proof = settings.getString("proof", "");
        // When push is already off and no installation exists, nothing remote is needed, and
        // completion runs at once on the caller's thread.
        boolean needsTeardown = enabled(context) || !installation.isEmpty();
        String teardownMessage =
                "Уведомления выключены на этом устройстве.";
        deactivate(context, teardownMessage);
        if (!needsTeardown) {
            if (completion != null) completion.run();
            return;
        }
        TASKS.execute(() -> {
            // Writes the disabled state again on the worker thread, after any task queued earlier
            // on TASKS has finished.
            deactivate(context, teardownMessage);
            // Uses the credentials captured before queuing, because the keys are removed at the
            // end of this task.
            revoke(installation, proof);
            // Messaging is touched only if a Firebase app exists. Token deletion waits at most 10
            // seconds, and its failures are ignored.
            if (!FirebaseApp.getApps(context).isEmpty()) {
                try {
                    FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                    Tasks.await(FirebaseMessaging.getInstance().deleteToken(),
                            10, TimeUnit.SECONDS);
                } catch (Exception ordinary) {
                }
            }
            // apply writes asynchronously; "failure" and "release-last-seen" are kept.
            settings.edit().remove("installation").remove("proof").remove("account")
                    .remove("device").remove("until").remove("retry-after")
                    .remove("release-opted").remove("release-sync-code")
                    .remove("release-sync-opted").apply();
            if (completion != null) completion.run();
        });
    }

    /**
     * Does nothing while disabled. A rotation job runs once after at least 1.5 seconds; the daily
     * job repeats every 24 hours with a 3-hour flex window. Both need any network.
     */
    static void schedule(Context context, boolean rotate) {
        if (!enabled(context)) return;
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        int id = rotate ? ROTATION_JOB : DAILY_JOB;
        // A pending job is kept as is, so calling this on every start does not restart the period.
        if (scheduler.getPendingJob(id) != null) return;
        JobInfo.Builder job = new JobInfo.Builder(id,
                new ComponentName(context, PushRefreshJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (rotate) job.setMinimumLatency(1_500);
        else job.setPeriodic(TimeUnit.HOURS.toMillis(24), TimeUnit.HOURS.toMillis(3));
        scheduler.schedule(job.build());
    }

    /** Returns false only for a failure that is worth retrying. */
    static boolean refresh(Context context, boolean rotate) {
        // Disabled or blocked installations count as done, so the job is not retried.
        if (!enabled(context) || !permitted(context)) return true;
        SharedPreferences settings = prefs(context);
        try {
            Account account = Account.restore(context.getSharedPreferences("valviza-remote",
                    Context.MODE_PRIVATE));
            // Only the account that owns the push subscription is renewed; a logged-out or
            // different account counts as done.
            if (account == null
                    || !settings.getString("account", "").equals(account.email())) return true;
            // Periodic runs wait until retry-after; rotation runs ignore it.
            if (!rotate && seconds() < settings.getLong("retry-after", 0)) return true;
            // Re-registers with the stored device; success moves retry-after 12 hours ahead.
            register(context, account, settings.getString("device", ""));
            return true;
        } catch (PushError error) {
            // 403 and 404 mean the server or a session change rejected the subscription: push is
            // turned off with that message, revoked as best effort, and not retried. Other codes
            // such as 400 or 500 ask for a retry.
            if (error.code == 403 || error.code == 404) {
                deactivate(context, error.getMessage());
                revoke(settings.getString("installation", ""), settings.getString("proof", ""));
                return true;
            }
            return false;
        } catch (Exception ordinary) {
            // Network errors and timeouts report a failure worth retrying.
            return false;
        }
    }

    /**
     * Drops the message unless push is enabled, permitted and unexpired, and the message names the
     * stored installation, so messages for an old identity never show.
     */
    static void receive(Context context, Map<String, String> data) {
        SharedPreferences settings = prefs(context);
        if (!enabled(context) || !permitted(context)
                || settings.getLong("until", 0) <= seconds()
                || !settings.getString("installation", "").equals(data.get("installation"))) return;
        if ("release".equals(data.get("kind"))) {
            receiveRelease(context, settings, data);
            return;
        }
        // The device must be well formed and equal to the bound device.
        String selected = device(data.get("device"));
        if (selected.isEmpty() || !selected.equals(settings.getString("device", ""))) return;
        String title = data.get("title");
        String body = data.get("body");
        // The tag keys the notification with id 1, so a later push with the same tag replaces the
        // earlier one.
        String tag = data.get("tag");
        // Missing fields drop the message; the caps are 160 characters for the title, 300 for the
        // body and 96 for the tag, and empty values pass.
        if (title == null || title.length() > 160 || body == null || body.length() > 300
                || tag == null || tag.length() > 96) return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "События котельной",
                NotificationManager.IMPORTANCE_HIGH));
        Intent open = new Intent(context, RemoteActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(DEVICE_EXTRA, selected);
        // The request code comes from the device string, so each device gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent intent = PendingIntent.getActivity(context, selected.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Private visibility hides the content on a secure lock screen.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_push_status)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(intent).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        /* Push may have been disabled meanwhile, so this is checked again. */
        if (enabled(context)) manager.notify(tag, 1, builder.build());
    }

    /**
     * Synchronized so that two release messages cannot both read the same "release-last-seen"
     * before either updates it.
     */
    private static synchronized void receiveRelease(Context context, SharedPreferences settings,
                                                    Map<String, String> data) {
        if (!releaseEnabled(context)) return;
        String raw = data.get("version_code");
        // One to ten digits without a leading zero; "9999999999" passes this pattern but exceeds
        // the int range, so parseInt fails and the message is dropped.
        if (raw == null || !raw.matches("[1-9][0-9]{0,9}")) return;
        int versionCode;
        try {
            versionCode = Integer.parseInt(raw);
        } catch (NumberFormatException malformed) {
            return;
        }
        int seen = settings.getInt("release-last-seen", 0);
        // Only releases newer than both the installed build and the last shown announcement pass;
        // with build 30 and seen 32, an incoming 31 is dropped.
        if (versionCode <= versionCode(context) || versionCode <= seen) return;
        String title = data.get("title");
        String body = data.get("body");
        // Unlike boiler events, the body must be non-empty and may be up to 900 characters.
        if (title == null || title.length() > 160 || body == null || body.isEmpty()
                || body.length() > 900) return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(RELEASE_CHANNEL,
                "Обновления VALVIZA Онлайн", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel channel = manager.getNotificationChannel(RELEASE_CHANNEL);
        // The channel was just created, so it is not null here; if the user blocked it, nothing is
        // shown and "release-last-seen" is not updated.
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        Intent open = new Intent(context, RemoteActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(RELEASE_EXTRA, versionCode);
        // Using the version code as request code gives each release its own PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, versionCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, RELEASE_CHANNEL)
                .setSmallIcon(R.drawable.ic_push_status).setContentTitle(title)
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(intent).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Both flags are checked again right before posting, since either may have changed while
        // the notification was built.
        if (!enabled(context) || !releaseEnabled(context)) return;
        try {
            // Removing the previous announcement keeps at most one visible, and the version is
            // recorded only after notify succeeded; a SecurityException leaves it unrecorded.
            if (seen > 0) manager.cancel("phone-release-" + seen, 2);
            manager.notify("phone-release-" + versionCode, 2, builder.build());
            settings.edit().putInt("release-last-seen", versionCode).commit();
        } catch (SecurityException denied) {
        }
    }

    /**
     * Carries a status code: server replies use their HTTP status, while local checks use 400,
     * session changes 403 and unconfirmed registration or failed commits 500; refresh stops on 403
     * and 404.
     */
    private static final class PushError extends Exception {
        final int code;

        PushError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
