/*
 * Parses the update feed text into the one release entry for a package and checks a downloaded APK
 * against that entry. read scans every line and rejects any malformed line, even one for another
 * package, then builds one immutable instance. isNewer compares its code with the installed one,
 * the name methods build file names from the code and digest, and verify streams the APK through
 * SHA-256 while holding it to the exact byte count.
 */
package ru.valviza.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One package's release from the update feed, updates/index-v1.tsv: one line per release, its
 * tab-separated fields package, version code, version name, APK size in bytes and the APK's
 * SHA-256 in lowercase hex.
 */
final class ReleaseIndex {
  final String packageName;
  final long code;
  final String versionName;
  final long size;
  final String sha256;

  private ReleaseIndex(String packageName, long code, String versionName, long size, String sha256) {
    this.packageName = packageName;
    this.code = code;
    this.versionName = versionName;
    this.size = size;
    this.sha256 = sha256;
  }

  /** Every line must be well formed, and the package must have exactly one. */
  static ReleaseIndex read(String feed, String packageName) throws IOException {
    ReleaseIndex found = null;
    // Splits on "\n" only and skips blank lines, such as the one left after a trailing newline.
    for (String line : feed.split("\n")) {
      if (line.isEmpty()) continue;
      // The -1 limit keeps trailing empty fields, so "a\tb\tc\td\t" gives five fields with the
      // last one empty, not four.
      String[] fields = line.split("\t", -1);
      if (fields.length != 5) throw new IOException("Malformed release feed line");
      if (!fields[0].equals(packageName)) continue;
      // The code and digest are checked against the cache name pattern that AppUpdater cleans by.
      if (found != null || !fields[1].matches("[1-9][0-9]{0,9}") || fields[2].isEmpty()
          || !fields[3].matches("[1-9][0-9]{0,11}") || !fields[4].matches("[0-9a-f]{64}")) {
        // A second entry for the same package also ends here. The digit patterns forbid leading
        // zeros and cap the code at ten digits and the size at twelve, so the parseLong calls
        // below cannot overflow and both values are at least 1.
        throw new IOException("Malformed release entry");
      }
      found = new ReleaseIndex(fields[0], Long.parseLong(fields[1]), fields[2],
          Long.parseLong(fields[3]), fields[4]);
    }
    if (found == null) throw new IOException("No release for " + packageName);
    return found;
  }

  /**
   * Strictly greater, so a release whose code equals the installed one is not newer.
   */
  boolean isNewer(long installed) {
    return code > installed;
  }

  String fileName() {
    return packageName + "-" + code + ".apk";
  }

  String notesFileName() {
    return packageName + "-" + code + ".txt";
  }

  /**
   * Example: code 28 gives "28-", then the 64 hex digits, then ".apk", so two cached files differ
   * whenever the code or the digest differs.
   */
  String cacheName() {
    return code + "-" + sha256 + ".apk";
  }

  /**
   * Copies the APK to output, when there is one, counting its size and SHA-256; a stream longer
   * than the feed's size fails as soon as it passes it.
   */
  void verify(InputStream input, OutputStream output) throws IOException {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IOException(impossible);
    }
    byte[] buffer = new byte[8192];
    long total = 0;
    for (int read; (read = input.read(buffer)) != -1;) {
      total += read;
      // The count is checked before the chunk is hashed or written, so output never gets more than
      // size bytes.
      if (total > size) throw new IntegrityException("APK larger than the feed says");
      digest.update(buffer, 0, read);
      if (output != null) output.write(buffer, 0, read);
    }
    if (total != size) throw new IntegrityException("APK size differs from the feed");
    StringBuilder hex = new StringBuilder();
    // %02x prints a byte as its unsigned value in two lowercase digits, for example -1 as "ff",
    // which matches the feed's lowercase hex.
    for (byte value : digest.digest()) hex.append(String.format("%02x", value));
    if (!hex.toString().equals(sha256)) {
      throw new IntegrityException("APK digest differs from the feed");
    }
  }

  /**
   * Extends IOException, so callers that only catch IOException still handle it, while others can
   * tell a mismatch apart from a read failure.
   */
  static final class IntegrityException extends IOException {
    private static final long serialVersionUID = 1L;

    IntegrityException(String message) {
      super(message);
    }
  }
}
