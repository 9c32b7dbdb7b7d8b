/*
 * Keeps one session with a Blynk server alive on a dedicated thread. It logs in over a TLS socket,
 * loads the profile, picks a device, then loops: it handles queued actions, pings, checks timeouts
 * and reads frames. Other threads only call submit, which enqueues into a bounded queue, and
 * close, which sets the flag and closes the socket so a blocked read ends. Every result leaves
 * through the listener as a named JSON event. Per-device state (pin values, one pending write, one
 * outstanding history request) is touched only by the run thread and is reset on each selection.
 * After a lost connection it waits and reconnects; a login rejection or TLS failure ends run
 * instead.
 */
package ru.valviza.remote;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Сеанс связи с сервером Blynk через один TLS-сокет: вход, список устройств, команды и история. */
final class LegacySession implements Runnable, Closeable {
  /**
   * Called from the run thread through emit, which skips the call once closed is set.
   */
  interface Listener {
    void event(String name, JSONObject data);
  }
  private final Account account;
  private final X509Certificate certificate;
  private final Listener listener;
  /**
   * Bounded to 12 entries; submit never blocks, and the queue is cleared after each connection so
   * commands are not replayed after a reconnect.
   */
  private final ArrayBlockingQueue<Action> actions = new ArrayBlockingQueue<>(12);
  private final Map<String, Device> devices = new LinkedHashMap<>();
  /**
   * Last received value per pin, keyed by the pin number as text. Cleared on select and embedded
   * in every "state" event.
   */
  private final JSONObject values = new JSONObject();
  /**
   * Volatile because close runs on another thread while run reads these.
   */
  private volatile boolean closed;
  private volatile Socket socket;
  /**
   * Key to reselect after a reconnect; updated on every select.
   */
  private String preferred;
  private Device selected;
  /**
   * At most one write awaits confirmation; further writes are refused while it is set.
   */
  private Write pending;
  /**
   * Frame id of the outstanding history request; 0 means none.
   */
  private int graphId;
  private long graphDeadline;
  private int graphPin;
  private int graphPeriod;
  private int[] graphPins;
  private boolean online;
  /**
   * Time of the last HARDWARE frame on a liveness pin; 0 means none since selection or the last
   * status change.
   */
  private long lastSample;

  LegacySession(Account account, X509Certificate certificate, String deviceKey, Listener listener) {
    this.account = account;
    this.certificate = certificate;
    preferred = deviceKey;
    this.listener = listener;
  }

  /**
   * Returns false when closed or when the queue already holds 12 actions. The action runs later on
   * the run thread and is dropped there unless its key matches the selected device.
   */
  boolean submit(String type, String key, int pin, int value) {
    return !closed && actions.offer(new Action(type, key, pin, value));
  }

  @Override
  public void run() {
    try {
      while (!closed) {
        // Rejected extends IOException, so its catch must come before the generic one. A rejected
        // login or a TLS failure returns without retrying; any other failure falls through to the
        // delay and a new attempt.
        try {
          open();
        } catch (Rejected e) {
          emit("auth", obj("message", e.getMessage()));
          return;
        } catch (SSLException e) {
          if (!closed) emit("error", obj("message", "Сервер не прошёл проверку TLS. Проверьте адрес, порт и сертификат."));
          return;
        } catch (Exception e) {
          if (!closed) emit("offline", obj("message", "Связь с Blynk потеряна. Повтор через несколько секунд."));
        } finally {
          // Runs on every exit from open, including the returns above.
          closeSocket();
        }
        actions.clear();
        // An interrupt during this sleep leaves the loop and restores the thread's interrupt flag.
        if (!closed) Thread.sleep(4500);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void open() throws Exception {
    // The socket is published before the flag is checked, so a racing close either sees this
    // socket or has already set the flag.
    socket = new Socket();
    if (closed) {
      socket.close();
      return;
    }
    try (LegacyWire wire = new LegacyWire(LegacyWire.connect(socket, account.host, account.port, certificate))) {
      LegacyWire.Frame login = request(wire, LegacyWire.LOGIN, account.login);
      if (login.command != LegacyWire.RESPONSE || login.status != LegacyWire.OK) {
        // Statuses 1 and 19 are thrown as a plain IOException, so run retries them. Every other
        // failed status becomes a final Rejected.
        if (login.status == 1 || login.status == 19) throw new IOException("Login temporarily unavailable");
        throw new Rejected(login.status == 22 ? "Для входа нужен аккаунт Blynk с обычным паролем." : "Blynk отклонил вход. Проверьте логин, пароль и сервер.");
      }
      emit("authenticated", obj("email", account.email(), "host", account.host, "port", account.port));
      LegacyWire.Frame profile = request(wire, LegacyWire.PROFILE, "");
      if (profile.command != LegacyWire.PROFILE) throw new IOException("Profile unavailable");
      // The profile body is compressed and is inflated with a size bound of 12_000_000 before
      // being parsed as UTF-8 JSON.
      loadDevices(new JSONObject(new String(LegacyWire.inflate(profile.body, 12_000_000), StandardCharsets.UTF_8)));
      showDevices();
      // Keeps the preferred key if it is still present. Otherwise it takes the lowest dash, then
      // the lowest id: of 3-5, 1-9 and 1-2 it picks 1-2. With no devices the key is "" and nothing
      // is selected.
      select(wire, devices.containsKey(preferred) ? preferred : devices.values().stream()
          .min(Comparator.comparingInt((Device d) -> d.dash).thenComparingInt(d -> d.id))
          .map(d -> d.key).orElse(""));
      // Time of the last frame from the server, used to detect a dead connection.
      long lastFrame = now();
      long deadline = lastFrame + 10_000;
      while (!closed) {
        Action action = actions.poll();
        if (action != null) handle(wire, action);
        long current = now();
        // Every 10 s a PING is sent and state is republished, so an expired live() flag
        // reaches the listener.
        if (current >= deadline) { wire.send(LegacyWire.PING, ""); publish(); deadline = current + 10_000; }
        // A write that gets no confirmation within 8.5 s is ended with a warning.
        if (pending != null && current >= pending.deadline) endWrite("Контроллер не подтвердил команду. Проверьте уставку перед повтором.");
        // A history request gets 11 s before it is reported as unanswered.
        if (graphId != 0 && current >= graphDeadline) {
          graphId = 0;
          emit("history", obj("pin", graphPin, "period", graphPeriod, "message", "Сервер не успел выдать историю."));
        }
        // The short 350 ms read timeout keeps queued actions and deadlines responsive.
        LegacyWire.Frame frame = wire.read(350);
        if (frame != null) { lastFrame = now(); receive(wire, frame); }
        // 35 s without any frame counts as a dead link and throws, which makes run reconnect.
        if (now() - lastFrame > 35_000) throw new IOException("No heartbeat");
      }
    }
  }

  /**
   * Sends one command and waits up to 9 s for a frame with the same id and either RESPONSE or the
   * same command, answering PINGs meanwhile. Any other frame that arrives in this window is
   * discarded. If closed is set, it throws as on timeout.
   */
  private LegacyWire.Frame request(LegacyWire wire, int command, String text) throws IOException {
    int id = wire.send(command, text);
    long end = now() + 9_000;
    while (!closed && now() < end) {
      LegacyWire.Frame frame = wire.read(900);
      if (frame == null) continue;
      if (frame.command == LegacyWire.PING) wire.pong(frame.id);
      else if (frame.id == id && (frame.command == LegacyWire.RESPONSE || frame.command == command)) return frame;
    }
    throw new IOException("Blynk did not reply");
  }

  /**
   * Keeps devices on dashboards that are not previews and have no parent, with non-negative ids
   * below 100_000, and with virtual widgets on pins 7, 9 and 74. The LinkedHashMap preserves
   * profile order, and a repeated key keeps its first position.
   */
  private void loadDevices(JSONObject profile) {
    devices.clear();
    JSONArray dashboards = array(profile.optJSONArray("dashBoards"));
    for (int i = 0; i < dashboards.length(); i++) {
      JSONObject dash = dashboards.optJSONObject(i);
      if (dash == null || dash.optBoolean("isPreview") || dash.optInt("parentId", -1) != -1) continue;
      JSONArray list = array(dash.optJSONArray("devices"));
      for (int j = 0; j < list.length(); j++) {
        JSONObject item = list.optJSONObject(j);
        if (item == null) continue;
        int dashId = dash.optInt("id", -1), id = item.optInt("id", -1);
        if (dashId < 0 || id < 0 || id >= 100_000) continue;
        JSONArray widgets = array(dash.optJSONArray("widgets"));
        if (!hasWidget(widgets, id, 7) || !hasWidget(widgets, id, 9) || !hasWidget(widgets, id, 74)) continue;
        Device device = new Device(dashId, id, dash.optString("name", "ACME"),
            item.optString("name", "ACME"), dash.optBoolean("isActive"),
            "ONLINE".equals(item.optString("status")), widgets);
        devices.put(device.key, device);
      }
    }
  }

  /**
   * A widget with no deviceId reads as 0, and it only counts if its pinType is "VIRTUAL".
   */
  private static boolean hasWidget(JSONArray widgets, int device, int pin) {
    for (int i = 0; i < widgets.length(); i++) {
      JSONObject widget = widgets.optJSONObject(i);
      if (widget != null && widget.optInt("deviceId", 0) == device && widget.optInt("pin", -1) == pin
          && "VIRTUAL".equals(widget.optString("pinType"))) return true;
    }
    return false;
  }

  /**
   * Only key, project and name are sent to the listener.
   */
  private void showDevices() {
    JSONArray array = new JSONArray();
    for (Device device : devices.values()) {
      array.put(obj("key", device.key, "project", device.project, "name", device.name));
    }
    emit("devices", obj("items", array));
  }

  /**
   * Clears all per-device state and publishes before SYNC, so values from the previous device
   * never appear under the new key. An unknown key leaves nothing selected and sends no SYNC.
   */
  private void select(LegacyWire wire, String key) throws IOException {
    selected = devices.get(key);
    preferred = key;
    for (Iterator<String> iterator = values.keys(); iterator.hasNext(); ) { iterator.next(); iterator.remove(); }
    pending = null;
    graphId = 0;
    lastSample = 0;
    online = selected != null && selected.online;
    publish();
    if (selected != null) wire.send(LegacyWire.SYNC, selected.key);
  }

  private void handle(LegacyWire wire, Action action) throws IOException {
    if (selected == null || !selected.key.equals(action.key)) return;
    switch (action.type) {
      case "activate" -> {
        if (selected.active) return;
        // Blocks for up to 9 s. NO_DEVICE is treated as success, and every device on the same
        // dashboard is then marked active.
        LegacyWire.Frame frame = request(wire, LegacyWire.ACTIVATE, String.valueOf(selected.dash));
        if (frame.status != LegacyWire.OK && frame.status != LegacyWire.NO_DEVICE) emit("notice", obj("message", "Сервер не запустил проект."));
        else {
          for (Device device : devices.values()) if (device.dash == selected.dash) device.active = true;
          publish();
          wire.send(LegacyWire.SYNC, selected.key);
        }
      }
      case "refresh" -> wire.send(LegacyWire.SYNC, selected.key);
      case "history" -> history(wire, action.pin, action.value);
      // A write needs a numeric reading on its paired sensor, a live device, an active project, no
      // pending write and an allowed value. It is sent as key, "vw", pin and value joined by SEP.
      // The frame id is kept so an error RESPONSE can be matched.
      case "write" -> { if (!settingSensorAvailable(action.pin)) emit("notice", obj("message", "Нет показаний соответствующего датчика.")); else if (live() && selected.active && pending == null && allowed(action.pin, action.value)) { int id = wire.send(LegacyWire.HARDWARE, String.join(LegacyWire.SEP, selected.key, "vw", String.valueOf(action.pin), String.valueOf(action.value))); pending = new Write(id, action.pin, action.value, now() + 8500); publish(); } else emit("notice", obj("message", "Команда недоступна. Проверьте связь с контроллером.")); }
    }
  }

  private boolean settingSensorAvailable(int setting) {
    // Some setting pins need a numeric reading on a paired pin. Writing pin 5 needs values["3"]
    // such as "21.5" or "21,5"; an empty or "--" value refuses it. Unlisted pins pass.
    String sensor = switch (setting) { case 5 -> "3"; case 6 -> "4"; case 10 -> "8"; case 26 -> "3"; case 29 -> "8"; case 51 -> "4"; default -> null; };
    return sensor == null || values.optString(sensor).matches("-?[0-9]+([.,][0-9]+)?");
  }

  /**
   * Ranges are inclusive. Pin 26 accepts 150 but rejects 155 because of the multiple-of-10 rule.
   * Pins 11 and 103 accept only 1, and any unlisted pin is refused.
   */
  static boolean allowed(int pin, int value) {
    return switch (pin) {
      case 2 -> value == 0 || value == 1;
      case 9 -> value >= 5 && value <= 85;
      case 10 -> value >= 0 && value <= 75;
      case 5, 6 -> value >= 5 && value <= 30;
      case 26, 51 -> value >= 50 && value <= 400 && value % 10 == 0;
      case 27 -> value >= 5 && value <= 50;
      case 29 -> value >= 10 && value <= 70;
      case 11, 103 -> value == 1;
      default -> false;
    };
  }

  /**
   * Resets graphId first, so a new request replaces an outstanding one. An out-of-range period
   * then returns with no event. It uses the first ENHANCED_GRAPH widget with 1 to 16 streams that
   * contains the pin for the selected device.
   */
  private void history(LegacyWire wire, int pin, int period) throws IOException {
    graphId = 0;
    String[] choices = {"FIFTEEN_MINUTES", "ONE_HOUR", "SIX_HOURS", "TWELVE_HOURS", "N_DAY"};
    if (period < 0 || period > 4) return;
    for (int i = 0; i < selected.widgets.length(); i++) {
      JSONObject widget = selected.widgets.optJSONObject(i);
      if (widget == null || !"ENHANCED_GRAPH".equals(widget.optString("type"))) continue;
      JSONArray streams = array(widget.optJSONArray("dataStreams"));
      if (streams.length() < 1 || streams.length() > 16) continue;
      int[] pins = new int[streams.length()];
      boolean contains = false;
      for (int j = 0; j < pins.length; j++) {
        JSONObject stream = streams.optJSONObject(j);
        JSONObject source = stream == null ? null : stream.optJSONObject("pin");
        // A stream for another device or a non-virtual pin stays in the array as -1, because
        // readHistory walks the series in the same order.
        pins[j] = source == null || stream.optInt("targetId", 0) != selected.id
            || !"VIRTUAL".equals(source.optString("pinType")) ? -1 : source.optInt("pin", -1);
        contains |= pins[j] == pin;
      }
      long widgetId = widget.optLong("id", -1);
      if (!contains || widgetId < 0) continue;
      // The returned frame id lets receive recognise the reply.
      graphId = wire.send(LegacyWire.HISTORY, String.join(LegacyWire.SEP, String.valueOf(selected.dash), String.valueOf(widgetId), choices[period]));
      graphPins = pins;
      graphPin = pin;
      graphPeriod = period;
      graphDeadline = now() + 11_000;
      return;
    }
    emit("history", obj("pin", pin, "period", period, "message", "В проекте Blynk нет графика для этого датчика."));
  }

  /**
   * The checks run in a fixed order: ping, history reply, RESPONSE, device status, activation, and
   * then pin values.
   */
  private void receive(LegacyWire wire, LegacyWire.Frame frame) throws IOException {
    if (frame.command == LegacyWire.PING) { wire.pong(frame.id); return; }
    if (selected == null) return;
    // A RESPONSE gives empty points. Its message is blank only for NO_DATA and otherwise reports
    // the failure.
    if (graphId != 0 && frame.id == graphId && (frame.command == LegacyWire.HISTORY || frame.command == LegacyWire.RESPONSE)) {
      graphId = 0;
      try {
        JSONArray points = frame.command == LegacyWire.HISTORY
            ? readHistory(frame.body, selected.dash, graphPins, graphPin) : new JSONArray();
        emit("history", obj("pin", graphPin, "period", graphPeriod, "points", points,
            "message", frame.command == LegacyWire.RESPONSE && frame.status != LegacyWire.NO_DATA ? "Сервер не выдал историю." : ""));
      } catch (IOException e) {
        emit("history", obj("pin", graphPin, "period", graphPeriod,
            "message", "Сервер прислал историю в неизвестном формате."));
      }
      return;
    }
    if (frame.command == LegacyWire.RESPONSE) {
      // An OK response leaves the write pending until the echo or the reply arrives. Only a
      // failure status ends it here.
      if (pending != null && frame.id == pending.id && frame.status != LegacyWire.OK) {
        if (frame.status == LegacyWire.NO_DEVICE) online = false;
        endWrite("Сервер не передал команду контроллеру.");
      }
      return;
    }
    if (frame.command == LegacyWire.CONNECTED || frame.command == LegacyWire.OFFLINE) {
      Device device = devices.get(frame.text());
      if (device != null) device.online = frame.command == LegacyWire.CONNECTED;
      if (device == selected) {
        online = selected.online;
        lastSample = 0;
        if (!online && pending != null) endWrite("Связь с контроллером потеряна. Результат команды следует проверить.");
        publish();
      }
      return;
    }
    if (frame.command == LegacyWire.DEACTIVATE || frame.command == LegacyWire.ACTIVATE) {
      String dashboard = frame.text();
      for (Device device : devices.values()) if (dashboard.equals(String.valueOf(device.dash))) device.active = frame.command == LegacyWire.ACTIVATE;
      publish();
      return;
    }
    if (frame.command != LegacyWire.HARDWARE && frame.command != LegacyWire.SYNC) return;
    // The split limit of 4 lets the value itself contain SEP. Frames must name the selected key
    // and "vw", have a 1 to 3 digit pin, and carry a value of at most 240 characters.
    String[] parts = frame.text().split(LegacyWire.SEP, 4);
    if (parts.length != 4 || !selected.key.equals(parts[0]) || !"vw".equals(parts[1])
        || !parts[2].matches("[0-9]{1,3}") || parts[3].length() > 240) return;
    int pin = Integer.parseInt(parts[2]);
    // Pin 75 from a SYNC frame is ignored, so a value replayed on refresh cannot complete
    // the pending write.
    if (pin > 127 || (pin == 75 && frame.command == LegacyWire.SYNC)) return;
    if (frame.command == LegacyWire.HARDWARE) {
      // Only HARDWARE frames on these pins refresh liveness; SYNC replays do not.
      if (pin == 7 || pin == 69 || pin == 70 || pin == 65) {
        selected.online = true;
        online = true;
        lastSample = now();
      }
      if (pending != null) {
        // echo becomes true when the device reports the written value on the same pin. For pins 11
        // and 103, which are written as 1, the expected echo is "0". Writing pin 9 with 40 expects
        // "40".
        if (pin == pending.pin) pending.echo = parts[3].equals(String.valueOf(pending.pin == 11 || pending.pin == 103 ? 0 : pending.value));
        if (pin == 75) pending.reply = parts[3];
      }
    }
    put(values, parts[2], parts[3]);
    // Ends the write once a pin 75 reply exists and either the echo was seen or the reply is not
    // an acceptance text. An accepted reply without an echo keeps waiting until the echo or the
    // deadline.
    if (pending != null && pending.reply != null && (pending.echo || !pending.accepted())) endWrite(pending.reply);
    publish();
  }

  /**
   * Layout: an int dashboard id, then for each entry of pins an int count followed by that many
   * pairs of a double value and a long time. Only series whose slot equals pin are kept. With pins
   * {3, -1} and pin 3, the first series is kept and the second skipped. The TreeMap orders points
   * by time, and a repeated time keeps the later value.
   */
  static JSONArray readHistory(byte[] graph, int dashboard, int[] pins, int pin) throws IOException {
    ByteBuffer b = ByteBuffer.wrap(LegacyWire.inflate(graph, 1_000_000));
    if (b.remaining() < 4 || b.getInt() != dashboard) throw new IOException("Invalid dashboard");
    TreeMap<Long, Double> points = new TreeMap<>();
    for (int current : pins) {
      if (b.remaining() < 4) throw new IOException("Incomplete series");
      int count = b.getInt();
      // Comparing count with remaining / 16 before reading rejects a length the buffer cannot
      // hold.
      if (count < 0 || count > b.remaining() / 16) throw new IOException("Invalid series length");
      for (int i = 0; i < count; i++) {
        double value = b.getDouble();
        long time = b.getLong();
        if (current == pin && Double.isFinite(value) && time > 0) points.put(time, value);
      }
    }
    // Trailing bytes mean the series count did not match pins, so the data is rejected.
    if (b.hasRemaining()) throw new IOException("Unexpected data");
    JSONArray array = new JSONArray();
    for (Map.Entry<Long, Double> point : points.entrySet()) array.put(new JSONArray().put(point.getKey()).put(point.getValue()));
    return array;
  }

  /**
   * True only while online with a sample no older than 45 s.
   */
  private boolean live() { return online && lastSample > 0 && now() - lastSample <= 45_000; }

  private void publish() {
    JSONObject state = obj("key", selected == null ? "" : selected.key,
        "active", selected != null && selected.active, "online", online, "live", live(),
        "pending", pending != null, "values", values);
    // Serialising and reparsing hands the listener a snapshot rather than the values object that
    // later frames mutate. If this fails, that state event is skipped.
    try { emit("state", new JSONObject(state.toString())); } catch (JSONException ignored) {}
  }

  private void endWrite(String message) {
    pending = null;
    emit("notice", obj("message", message));
    publish();
  }

  private void emit(String event, JSONObject data) { if (!closed) listener.event(event, data); }
  /**
   * Monotonic milliseconds, so wall-clock changes do not affect deadlines.
   */
  private static long now() { return System.nanoTime() / 1_000_000; }
  private static JSONArray array(JSONArray value) { return value == null ? new JSONArray() : value; }
  /**
   * Takes alternating String keys and values; an odd count throws ArrayIndexOutOfBoundsException.
   */
  static JSONObject obj(Object... values) {
    JSONObject object = new JSONObject();
    for (int i = 0; i < values.length; i += 2) put(object, (String) values[i], values[i + 1]);
    return object;
  }
  private static void put(JSONObject object, String key, Object value) {
    try { object.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
  }
  /**
   * May be called from any thread. Closing the socket unblocks a pending read so run ends
   * promptly.
   */
  @Override public void close() { closed = true; closeSocket(); }
  private void closeSocket() {
    // Copied to a local because open may replace the field.
    Socket current = socket;
    if (current != null) try { current.close(); } catch (IOException ignored) {}
  }

  private static final class Action {
    final String type, key;
    final int pin, value;
    Action(String type, String key, int pin, int value) { this.type = type; this.key = key; this.pin = pin; this.value = value; }
  }
  private static final class Device {
    /**
     * active and online change as status and activation frames arrive.
     */
    final int dash, id; final String project, name; boolean active, online; final JSONArray widgets; final String key;
    Device(int dash, int id, String project, String name, boolean active, boolean online, JSONArray widgets) {
      // The key is "dash-id", which is also what is sent with SYNC.
      this.dash = dash; this.id = id; this.project = project; this.name = name; this.active = active; this.online = online; this.widgets = widgets; key = dash + "-" + id;
    }
  }
  private static final class Write {
    /**
     * echo and reply are filled in by receive.
     */
    final int id, pin, value; final long deadline; boolean echo; String reply;
    Write(int id, int pin, int value, long deadline) { this.id = id; this.pin = pin; this.value = value; this.deadline = deadline; }
    /**
     * Only called once reply is set.
     */
    boolean accepted() { return reply.equals("Уставка принята") || reply.equals("Запрос принят") || reply.equals("Сброс выполнен"); }
  }
  /**
   * Marks a final login refusal so run can tell it apart from retryable I/O errors.
   */
  private static final class Rejected extends IOException {
    private static final long serialVersionUID = 1L;
    Rejected(String message) { super(message); }
  }
}
