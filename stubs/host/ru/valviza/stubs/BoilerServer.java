// Stand-in for the boiler-control server and its controllers: a TLS server on 127.0.0.1:9443
// speaking the app's frames (1-byte command, 2-byte id, 4-byte length or status, body). Users,
// their dashboards and the controllers' first values come from stubs/boiler/users.json; each
// controller is simulated: every two seconds a sample on pin 7 and readings on pins 3, 4 and 8,
// kept as history. Run on its own:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ru.valviza.stubs.BoilerServer
package ru.valviza.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoilerServer implements Closeable {
  private static final long[] PERIODS = {15, 60, 360, 720, 1440};
  private static final String[] PERIOD_NAMES = {"FIFTEEN_MINUTES", "ONE_HOUR", "SIX_HOURS", "TWELVE_HOURS", "N_DAY"};
  private final ServerSocket server;
  private final Map<String, User> users = new HashMap<>();
  private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
  private final Random random = new Random();

  public static void main(String[] args) throws Exception {
    start(9443);
    System.out.println("Boiler-control stand-in on 127.0.0.1:9443");
  }

  public static BoilerServer start(int port) throws Exception {
    return new BoilerServer(port);
  }

  private BoilerServer(int port) throws Exception {
    JSONArray list = accounts();
    for (int i = 0; i < list.length(); i++) {
      User user = new User(list.getJSONObject(i));
      users.put(user.email, user);
    }
    server = tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread accept = new Thread(this::accept, "boiler stand-in");
    accept.setDaemon(true);
    accept.start();
    ticker.scheduleAtFixedRate(this::tick, 0, 2, TimeUnit.SECONDS);
  }

  /** The stand-ins' TLS context, with the key and certificate in stubs/stand-in.p12. */
  static SSLContext tls() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream("stubs/stand-in.p12")) {
      keys.load(input, "stand-in".toCharArray());
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, "stand-in".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    return context;
  }

  /** The password hash the app sends: SHA-256 over the password and the SHA-256 of the e-mail. */
  static String digest(String email, String password) throws Exception {
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    byte[] emailHash = sha.digest(email.getBytes(StandardCharsets.UTF_8));
    sha.update(password.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(sha.digest(emailHash));
  }

  /** The accounts in the data file. */
  private static JSONArray accounts() throws Exception {
    return new JSONObject(Files.readString(Path.of("stubs/boiler/users.json"))).getJSONArray("users");
  }

  /** The user with this e-mail and password digest, or null. */
  static JSONObject user(String email, String digest) throws Exception {
    JSONArray list = accounts();
    for (int i = 0; i < list.length(); i++) {
      JSONObject user = list.getJSONObject(i);
      if (user.getString("email").equals(email) && digest(email, user.getString("password")).equals(digest)) return user;
    }
    return null;
  }

  /** Takes a controller offline or brings it back, as a lost or restored link would. */
  public void online(String key, boolean online) {
    for (User user : users.values()) {
      Controller controller = user.controllers.get(key);
      if (controller == null) continue;
      controller.online = online;
      user.broadcast(online ? 4 : 71, 0, key);
    }
  }

  @Override
  public void close() throws IOException {
    ticker.shutdownNow();
    server.close();
    for (User user : users.values()) for (Connection connection : user.connections) connection.socket.close();
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Connection connection = new Connection(server.accept());
        Thread thread = new Thread(connection::serve, "boiler stand-in connection");
        thread.setDaemon(true);
        thread.start();
      } catch (IOException closed) {
        return;
      }
    }
  }

  private void tick() {
    long now = System.currentTimeMillis();
    for (User user : users.values()) {
      for (Controller controller : user.controllers.values()) {
        if (!controller.online) continue;
        controller.sample(now, 3, 20 + random.nextGaussian());
        controller.sample(now, 4, 45 + 2 * random.nextGaussian());
        controller.sample(now, 8, 60 + 3 * random.nextGaussian());
        controller.values.put(7, String.valueOf(now / 1000));
        for (int pin : new int[] {3, 4, 8, 7}) {
          user.broadcast(20, 0, String.join("\0", controller.key, "vw", String.valueOf(pin), controller.values.get(pin)));
        }
      }
    }
  }

  private static final class Controller {
    final String key;
    final Map<Integer, String> values = new ConcurrentHashMap<>();
    final List<double[]> history = new CopyOnWriteArrayList<>();
    volatile boolean online = true;

    Controller(String key, JSONObject initial) throws Exception {
      this.key = key;
      for (Iterator<String> pins = initial.keys(); pins.hasNext();) {
        String pin = pins.next();
        values.put(Integer.parseInt(pin), initial.getString(pin));
      }
    }

    void sample(long time, int pin, double value) {
      values.put(pin, String.format(Locale.ROOT, "%.1f", value));
      history.add(new double[] {time, pin, value});
      if (history.size() > 150_000) history.remove(0);
    }
  }

  private static final class User {
    final String email;
    final JSONObject account;
    final Map<String, Controller> controllers = new HashMap<>();
    final List<Connection> connections = new CopyOnWriteArrayList<>();

    User(JSONObject account) throws Exception {
      this.account = account;
      email = account.getString("email");
      JSONArray dashboards = account.getJSONArray("dashBoards");
      for (int i = 0; i < dashboards.length(); i++) {
        JSONArray devices = dashboards.getJSONObject(i).getJSONArray("devices");
        for (int j = 0; j < devices.length(); j++) {
          String key = dashboards.getJSONObject(i).getInt("id") + "-" + devices.getJSONObject(j).getInt("id");
          JSONObject values = devices.getJSONObject(j).optJSONObject("values");
          controllers.put(key, new Controller(key, values == null ? new JSONObject() : values));
        }
      }
    }

    JSONObject dashboard(String id) throws Exception {
      JSONArray dashboards = account.getJSONArray("dashBoards");
      for (int i = 0; i < dashboards.length(); i++) {
        if (String.valueOf(dashboards.getJSONObject(i).getInt("id")).equals(id)) return dashboards.getJSONObject(i);
      }
      return null;
    }

    void broadcast(int command, int id, String body) {
      for (Connection connection : connections) connection.send(command, id, body.getBytes(StandardCharsets.UTF_8));
    }
  }

  private final class Connection {
    final Socket socket;
    private DataOutputStream output;
    private User user;

    Connection(Socket socket) {
      this.socket = socket;
    }

    void serve() {
      try (socket) {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        output = new DataOutputStream(socket.getOutputStream());
        while (true) {
          int command = input.readUnsignedByte();
          int id = input.readUnsignedShort();
          int length = input.readInt();
          byte[] body = new byte[command == 0 ? 0 : length];
          input.readFully(body);
          if (command != 0) handle(command, id, new String(body, StandardCharsets.UTF_8).split("\0", -1));
        }
      } catch (Exception closed) {
        if (user != null) user.connections.remove(this);
      }
    }

    private void handle(int command, int id, String[] body) throws Exception {
      if (command == 2) {
        User found = users.get(body[0]);
        boolean accepted = found != null && body.length > 1
            && digest(found.email, found.account.getString("password")).equals(body[1]);
        if (accepted) {
          user = found;
          user.connections.add(this);
        }
        respond(id, accepted ? 200 : 9);
        return;
      }
      if (user == null) { respond(id, 5); return; }
      switch (command) {
        case 6 -> respond(id, 200);
        case 24 -> send(24, id, deflate(profile().toString().getBytes(StandardCharsets.UTF_8)));
        case 25 -> {
          Controller controller = user.controllers.get(body[0]);
          if (controller == null) { respond(id, 2); return; }
          for (Map.Entry<Integer, String> value : new HashMap<>(controller.values).entrySet()) {
            send(25, id, String.join("\0", controller.key, "vw", String.valueOf(value.getKey()), value.getValue()).getBytes(StandardCharsets.UTF_8));
          }
        }
        case 7 -> {
          JSONObject dashboard = user.dashboard(body[0]);
          if (dashboard != null) dashboard.put("isActive", true);
          respond(id, dashboard == null ? 2 : 200);
        }
        case 20 -> write(id, body);
        case 60 -> history(id, body);
        default -> respond(id, 2);
      }
    }

    private JSONObject profile() throws Exception {
      JSONObject profile = new JSONObject(user.account.toString());
      profile.remove("password");
      JSONArray dashboards = profile.getJSONArray("dashBoards");
      for (int i = 0; i < dashboards.length(); i++) {
        JSONArray devices = dashboards.getJSONObject(i).getJSONArray("devices");
        for (int j = 0; j < devices.length(); j++) {
          JSONObject device = devices.getJSONObject(j);
          Controller controller = user.controllers.get(dashboards.getJSONObject(i).getInt("id") + "-" + device.getInt("id"));
          device.remove("values");
          device.put("status", controller.online ? "ONLINE" : "OFFLINE");
        }
      }
      return profile;
    }

    /** A setting or command: applied, echoed on its pin and answered on pin 75. */
    private void write(int id, String[] body) throws Exception {
      Controller controller = body.length == 4 && "vw".equals(body[1]) ? user.controllers.get(body[0]) : null;
      if (controller == null || !controller.online) { respond(id, controller == null ? 2 : 7); return; }
      int pin = Integer.parseInt(body[2]);
      boolean oneShot = pin == 11 || pin == 103;
      String reply = pin == 11 ? "Сброс выполнен" : pin == 103 ? "Запрос принят" : "Уставка принята";
      controller.values.put(pin, oneShot ? "0" : body[3]);
      controller.values.put(75, reply);
      respond(id, 200);
      user.broadcast(20, 0, String.join("\0", controller.key, "vw", body[2], controller.values.get(pin)));
      user.broadcast(20, 0, String.join("\0", controller.key, "vw", "75", reply));
    }

    /** The kept samples of the graph's streams for the period, or status 17 when there are none. */
    private void history(int id, String[] body) throws Exception {
      JSONObject dashboard = body.length == 3 ? user.dashboard(body[0]) : null;
      int period = body.length == 3 ? List.of(PERIOD_NAMES).indexOf(body[2]) : -1;
      JSONObject graph = null;
      JSONArray widgets = dashboard == null ? new JSONArray() : dashboard.getJSONArray("widgets");
      for (int i = 0; i < widgets.length(); i++) {
        JSONObject widget = widgets.getJSONObject(i);
        if ("ENHANCED_GRAPH".equals(widget.optString("type")) && body[1].equals(String.valueOf(widget.getInt("id")))) graph = widget;
      }
      if (graph == null || period < 0) { respond(id, 2); return; }
      long since = System.currentTimeMillis() - PERIODS[period] * 60_000;
      JSONArray streams = graph.getJSONArray("dataStreams");
      List<List<double[]>> series = new ArrayList<>();
      int count = 0;
      for (int i = 0; i < streams.length(); i++) {
        JSONObject stream = streams.getJSONObject(i);
        Controller controller = user.controllers.get(dashboard.getInt("id") + "-" + stream.getInt("targetId"));
        List<double[]> points = new ArrayList<>();
        if (controller != null) {
          for (double[] sample : controller.history) {
            if (sample[1] == stream.getJSONObject("pin").getInt("pin") && sample[0] >= since) points.add(sample);
          }
        }
        series.add(points);
        count += points.size();
      }
      if (count == 0) { respond(id, 17); return; }
      ByteBuffer graphData = ByteBuffer.allocate(4 + 4 * series.size() + 16 * count).putInt(dashboard.getInt("id"));
      for (List<double[]> points : series) {
        graphData.putInt(points.size());
        for (double[] point : points) graphData.putDouble(point[2]).putLong((long) point[0]);
      }
      send(60, id, deflate(graphData.array()));
    }

    private void respond(int id, int status) {
      send(0, id, null, status);
    }

    void send(int command, int id, byte[] body) {
      send(command, id, body, body.length);
    }

    private synchronized void send(int command, int id, byte[] body, int value) {
      try {
        output.writeByte(command);
        output.writeShort(id);
        output.writeInt(value);
        if (body != null) output.write(body);
        output.flush();
      } catch (IOException lost) {
        user.connections.remove(this);
      }
    }
  }

  private static byte[] deflate(byte[] data) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflater = new DeflaterOutputStream(bytes)) {
      deflater.write(data);
    }
    return bytes.toByteArray();
  }
}
