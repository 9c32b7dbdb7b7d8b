/*
 * Keeps the server address and login and stores them encrypted between launches. save turns the
 * fields into JSON, encrypts it with an AES-GCM key held in the Android Keystore and commits it to
 * SharedPreferences; restore reverses this, and clear removes both record and key. Only save
 * creates the key, so restore throws when the key is gone.
 */
package ru.valviza.remote;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Account {
  /** The app's own server; the valviza.host system property points it elsewhere. */
  static final String DEFAULT_HOST = System.getProperty("valviza.host", "203.0.113.10");
  static final int DEFAULT_PORT = 9443;
  final String host;
  final int port;
  final String login;

  Account(String server, int port, String login) {
    host = server.trim();
    this.port = port;
    this.login = login;
    // A failed check throws, so no instance escapes. The host must be 1 to 253 letters, digits,
    // dots or hyphens, starting with a letter or digit: "  nas.local " trims to "nas.local" and
    // passes, while "my host" fails on the space. login is not checked.
    if (!host.matches("[A-Za-z0-9][A-Za-z0-9.-]{0,252}") || port < 1 || port > 65535) {
      throw new IllegalArgumentException("Введите IP или имя сервера и порт от 1 до 65535.");
    }
  }

  private static final String KEY = "valviza-remote-credentials";
  private static final String RECORD = "account";

  private static KeyStore store() throws Exception {
    KeyStore result = KeyStore.getInstance("AndroidKeyStore");
    result.load(null);
    return result;
  }

  /**
   * Returns the stored key; if there is none, creates an AES key limited to GCM without padding
   * only when create is true, and otherwise throws.
   */
  private static SecretKey key(boolean create) throws Exception {
    KeyStore store = store();
    if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
    if (!create) throw new IllegalStateException("Account key missing");
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        KEY,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  void save(SharedPreferences preferences) throws Exception {
    JSONObject json = new JSONObject().put("host", host).put("port", port).put("login", login);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key(true));
    // Stored as "<iv>:<ciphertext>", both Base64.
    String encrypted = Base64.getEncoder().encodeToString(cipher.getIV())
        + ":" + Base64.getEncoder().encodeToString(cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8)));
    if (!preferences.edit().putString(RECORD, encrypted).commit()) throw new IllegalStateException("Save failed");
  }

  static Account restore(SharedPreferences preferences) throws Exception {
    String value = preferences.getString(RECORD, "");
    if (value.isEmpty()) return null;
    // Limit 2 splits at the first colon, which Base64 output never contains.
    String[] parts = value.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // doFinal throws if the 128-bit tag does not verify, for instance after the key was replaced.
    cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
    JSONObject json = new JSONObject(new String(
        cipher.doFinal(Base64.getDecoder().decode(parts[1])),
        StandardCharsets.UTF_8));
    // Decrypted values pass the constructor's check again.
    return new Account(json.getString("host"), json.getInt("port"), json.getString("login"));
  }

  static void clear(SharedPreferences preferences) {
    preferences.edit().remove(RECORD).commit();
    try {
      // Errors deleting the key are ignored; the next save then creates a new key.
      store().deleteEntry(KEY);
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns the text before the first NUL in login; without one, indexOf gives -1 and substring
   * throws.
   */
  String email() {
    return login.substring(0, login.indexOf(0));
  }
}
