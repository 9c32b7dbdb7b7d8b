/*
 * Speaks a binary framed protocol over a TLS socket. Each frame starts with a one-byte command, a
 * two-byte id and a four-byte int; RESPONSE frames carry a status there and no body, other frames
 * carry the body length followed by the body. connect opens and handshakes the socket that is then
 * wrapped here; send numbers outgoing frames, read waits for the next one, pong answers by id.
 * loginBody and inflate build and unpack bodies without touching the socket.
 */
package ru.valviza.remote;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final class LegacyWire implements Closeable {
  static final int RESPONSE = 0;
  static final int LOGIN = 2;
  static final int CONNECTED = 4;
  static final int NO_DEVICE = 7;
  static final int HARDWARE = 20;
  static final int NO_DATA = 17;
  static final int PROFILE = 24;
  static final int HISTORY = 60;
  static final int OFFLINE = 71;
  static final int SYNC = 25;
  static final int ACTIVATE = 7;
  static final int DEACTIVATE = 8;
  static final int PING = 6;
  static final int OK = 200;
  static final String SEP = "\0";

  final Socket socket;
  private final DataInputStream input;
  private final DataOutputStream output;
  private int sequence = 100;

  LegacyWire(Socket socket) throws IOException {
    this.socket = socket;
    input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
  }

  static SSLSocket connect(Socket raw, String host, int port, X509Certificate expected)
      throws IOException, GeneralSecurityException {
    SSLContext context = SSLContext.getInstance("TLS");
    // With a certificate given, the server's leaf must equal it exactly and be within its validity
    // dates, and client certificate checks always fail. With null, context.init gets null and uses
    // the platform's default trust.
    TrustManager trust = expected == null ? null : new X509TrustManager() {
      @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] { expected }; }
      @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
        throw new CertificateException("Client certificate not supported");
      }
      @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        if (chain == null || chain.length == 0 || !expected.equals(chain[0])) {
          throw new CertificateException("Unexpected Blynk server certificate");
        }
        chain[0].checkValidity();
      }
    };
    context.init(null, trust == null ? null : new TrustManager[] { trust }, new SecureRandom());
    raw.connect(new InetSocketAddress(host, port), 8_000);
    SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(raw, host, port, true);
    SSLParameters parameters = tls.getSSLParameters();
    // Hostname checking is turned on only for default trust; a given certificate is matched by
    // equality instead.
    if (expected == null) {
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
    }
    tls.setSSLParameters(parameters);
    tls.setSoTimeout(8_000);
    // Handshaking here makes certificate and timeout failures surface from connect rather than on
    // first use.
    tls.startHandshake();
    return tls;
  }

  static String loginBody(String login, String password) throws GeneralSecurityException {
    String email = login.trim().toLowerCase(Locale.ROOT);
    // Rejects an empty or over-254-character e-mail, one holding a NUL, which would break the
    // NUL-separated body, and an empty or over-1024-character password, all without a message.
    if (email.isEmpty() || email.length() > 254 || email.indexOf(0) >= 0
        || password.isEmpty() || password.length() > 1024) {
      throw new IllegalArgumentException();
    }
    // Password hash is SHA-256 over the password followed by SHA-256 of the e-mail.
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // digest() resets the digest, so the password update begins a fresh hash.
    byte[] emailHash = digest.digest(email.getBytes(StandardCharsets.UTF_8));
    digest.update(password.getBytes(StandardCharsets.UTF_8));
    // Four NUL-separated fields: the lowercased e-mail, the Base64 hash and two fixed strings.
    return String.join(SEP,
        email,
        Base64.getEncoder().encodeToString(digest.digest(emailHash)),
        "Android",
        "2.27.32");
  }

  int send(int command, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    // Ids run 101 to 65535 and then restart at 101, so they fit the unsigned 16-bit id field; the
    // first send returns 101.
    if (sequence == 65_535) sequence = 100;
    sequence++;
    write(command, sequence, bytes.length, bytes);
    return sequence;
  }

  void pong(int id) throws IOException {
    write(RESPONSE, id, OK, null);
  }

  private void write(int command, int id, int value, byte[] body) throws IOException {
    output.writeByte(command);
    output.writeShort(id);
    output.writeInt(value);
    if (body != null) output.write(body);
    output.flush();
  }

  Frame read(int timeoutMs) throws IOException {
    // The caller's timeout covers only the wait for the first byte, and null means nothing
    // arrived.
    socket.setSoTimeout(timeoutMs);
    final int command;
    try {
      command = input.readUnsignedByte();
    } catch (SocketTimeoutException timeout) {
      return null;
    }
    // Once a frame has begun, the rest must come within 8 seconds; a timeout there is thrown to
    // the caller.
    socket.setSoTimeout(8_000);
    int id = input.readUnsignedShort();
    int length = input.readInt();
    // For RESPONSE frames the int is a status, so no body is read.
    if (command == RESPONSE) return new Frame(command, id, length, new byte[0]);
    // Other bodies are bounded at 4,000,000 bytes before the array is allocated.
    if (length < 0 || length > 4_000_000) throw new IOException("Invalid Blynk frame");
    byte[] body = new byte[length];
    input.readFully(body);
    return new Frame(command, id, 0, body);
  }

  static byte[] inflate(byte[] value, int limit) throws IOException {
    try (InflaterInputStream inflater = new InflaterInputStream(new ByteArrayInputStream(value));
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[8_192];
      for (int count; (count = inflater.read(chunk)) != -1;) {
        // Checked before writing, so output never exceeds limit: with limit 10000, after one
        // 8192-byte chunk only 1808 more bytes fit.
        if (count > limit - output.size()) throw new IOException("Blynk data exceeds limit");
        output.write(chunk, 0, count);
      }
      return output.toByteArray();
    }
  }

  @Override
  public void close() throws IOException {
    socket.close();
  }

  /**
   * status is set only for RESPONSE frames, whose body is empty; other frames have status 0 and
   * their body.
   */
  static final class Frame {
    final int command;
    final int id;
    final int status;
    final byte[] body;

    Frame(int command, int id, int status, byte[] body) {
      this.command = command;
      this.id = id;
      this.status = status;
      this.body = body;
    }

    String text() {
      return new String(body, StandardCharsets.UTF_8);
    }
  }
}
