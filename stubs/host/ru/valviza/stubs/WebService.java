// Stand-in for the web services behind the app: the push service (PhonePush.API) and the update
// origins (AppUpdater.ORIGINS), one HTTPS program on 127.0.0.1:443 with its own state. The hosts
// file stubs/hosts points their names here. Settings are in stubs/web/settings.properties;
// accounts and installations are those of the boiler-control stand-in's data file. The update
// feed is made from the APK that the build signed, target/stand-in/release.apk. Run on its own:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.valviza.stubs.WebService
package ru.valviza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebService implements AutoCloseable {
  private static final String PUSH = "/valviza-push/api/android/";
  private static final String PACKAGE = "ru.valviza.remote";
  private final HttpsServer server;
  private final Properties settings = new Properties();
  /** Registered installations by id: proof, email, device, token and release settings. */
  public final Map<String, JSONObject> installations = new ConcurrentHashMap<>();
  private volatile boolean published = true;

  public static void main(String[] args) throws Exception {
    start(443);
    System.out.println("Web services stand-in on 127.0.0.1:443");
  }

  public static WebService start(int port) throws Exception {
    return new WebService(port);
  }

  private WebService(int port) throws Exception {
    try (FileReader reader = new FileReader("stubs/web/settings.properties", StandardCharsets.UTF_8)) {
      settings.load(reader);
    }
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(BoilerServer.tls()));
    server.createContext("/", this::handle);
    server.start();
  }

  /** Withdraws the release from the update origins, which then answer 404, or publishes it again. */
  public void publish(boolean published) {
    this.published = published;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      if (path.startsWith(PUSH)) {
        String method = path.substring(PUSH.length());
        JSONObject request = "POST".equals(exchange.getRequestMethod())
            ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        JSONObject reply = push(method, request);
        int status = reply.has("error") ? reply.getInt("status") : 200;
        reply.remove("status");
        send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8));
        return;
      }
      byte[] apk = Files.readAllBytes(Path.of("target/stand-in/release.apk"));
      String release = PACKAGE + "-" + settings.getProperty("code");
      if (!published) send(exchange, 404, new byte[0]);
      else if (path.equals("/updates/index-v1.tsv")) send(exchange, 200, feed(apk).getBytes(StandardCharsets.UTF_8));
      else if (path.equals("/updates/" + release + ".apk")) send(exchange, 200, apk);
      else if (path.equals("/release-notes/" + release + ".txt")) send(exchange, 200, settings.getProperty("notes").getBytes(StandardCharsets.UTF_8));
      else send(exchange, 404, new byte[0]);
    } catch (Exception failed) {
      send(exchange, 500, new byte[0]);
    }
  }

  private String feed(byte[] apk) throws Exception {
    StringBuilder digest = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) digest.append(String.format("%02x", value));
    return String.join("\t", PACKAGE, settings.getProperty("code"), settings.getProperty("versionName"),
        String.valueOf(apk.length), digest) + "\n";
  }

  private JSONObject push(String method, JSONObject request) throws Exception {
    switch (method) {
      case "config":
        return new JSONObject().put("appId", settings.getProperty("appId")).put("apiKey", settings.getProperty("apiKey"))
            .put("senderId", settings.getProperty("senderId")).put("projectId", settings.getProperty("projectId"));
      case "register": {
        JSONObject user = BoilerServer.user(request.getString("email"), request.getString("digest"));
        if (user == null) return refusal(403, "Аккаунт не найден или пароль изменён. Войдите снова.");
        if (!installations(user).contains(request.getString("device"))) return refusal(403, "Котельная не принадлежит этому аккаунту.");
        JSONObject known = installations.get(request.getString("installation"));
        if (known != null && !known.getString("proof").equals(request.getString("proof"))) return refusal(403, "Установка уже занята.");
        JSONObject installation = known == null ? new JSONObject() : known;
        for (String field : new String[] {"proof", "email", "device", "token"}) installation.put(field, request.getString(field));
        installations.put(request.getString("installation"), installation);
        long days = Long.parseLong(settings.getProperty("subscriptionDays"));
        return new JSONObject().put("ok", true).put("device", request.getString("device"))
            .put("until", System.currentTimeMillis() / 1000 + days * 86_400);
      }
      case "revoke":
      case "release-settings": {
        JSONObject installation = installations.get(request.getString("installation"));
        if (installation == null || !installation.getString("proof").equals(request.getString("proof"))) {
          return refusal(404, "Установка не найдена.");
        }
        if (method.equals("revoke")) {
          installations.remove(request.getString("installation"));
          return new JSONObject().put("ok", true);
        }
        installation.put("versionCode", request.getInt("versionCode")).put("enabled", request.getBoolean("enabled"));
        return new JSONObject().put("ok", true).put("versionCode", request.getInt("versionCode"))
            .put("enabled", request.getBoolean("enabled"));
      }
      default:
        return refusal(404, "Нет такого метода.");
    }
  }

  /** The keys ("dashboard-device") of the user's installations. */
  private static List<String> installations(JSONObject user) throws Exception {
    List<String> keys = new ArrayList<>();
    JSONArray dashboards = user.getJSONArray("dashBoards");
    for (int i = 0; i < dashboards.length(); i++) {
      JSONArray devices = dashboards.getJSONObject(i).getJSONArray("devices");
      for (int j = 0; j < devices.length(); j++) keys.add(dashboards.getJSONObject(i).getInt("id") + "-" + devices.getJSONObject(j).getInt("id"));
    }
    return keys;
  }

  private static JSONObject refusal(int status, String error) throws Exception {
    return new JSONObject().put("status", status).put("error", error);
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
  }
}
