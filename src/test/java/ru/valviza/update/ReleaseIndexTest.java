/*
 * Checks ReleaseIndex against its feed format: tab-separated lines of package, version code,
 * version name, size and SHA-256 in hex. It also checks verify, which copies a stream to an output
 * while checking the size and digest.
 */
package ru.valviza.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ReleaseIndexTest {
  private static final String PACKAGE = "ru.valviza.remote";
  // A well-formed digest, for the feed checks.
  private static final String DIGEST = "ae4e57eb1a09a0e7bdd1e5ddc1b4ba2f1d40a6b2f1b5d1ba3a2f2b0cc8bd7ac3";

  @Test
  public void readRejectsMalformedFeedsAndOtherPackages() throws Exception {
    // Lines for other packages are skipped and the matching line is chosen. A feed with no
    // matching line, a missing field, a code with a leading zero, uppercase hex or no text at all
    // fails with IOException.
    ReleaseIndex index = ReleaseIndex.read("other\t1\t1.0\t3\t" + DIGEST + "\n" + PACKAGE + "\t28\t1.28\t3\t" + DIGEST + "\n", PACKAGE);
    assertEquals(28, index.code);
    assertEquals("28-" + DIGEST + ".apk", index.cacheName());
    assertThrows(IOException.class, () -> ReleaseIndex.read("other\t1\t1.0\t3\t" + DIGEST + "\n", PACKAGE));
    assertThrows(IOException.class, () -> ReleaseIndex.read(PACKAGE + "\t28\t1.28\t3\n", PACKAGE));
    assertThrows(IOException.class, () -> ReleaseIndex.read(PACKAGE + "\t028\t1.28\t3\t" + DIGEST + "\n", PACKAGE));
    assertThrows(IOException.class, () -> ReleaseIndex.read(PACKAGE + "\t28\t1.28\t3\t" + DIGEST.toUpperCase() + "\n", PACKAGE));
    assertThrows(IOException.class, () -> ReleaseIndex.read("", PACKAGE));
  }

  @Test
  public void verifyChecksSizeAndDigest() throws Exception {
    String digest = sha256("apk");
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    // The line needs no trailing newline, and verify passes the 3 bytes of "apk" through to the
    // output when size and digest match.
    ReleaseIndex.read(PACKAGE + "\t28\t1.28\t3\t" + digest, PACKAGE).verify(stream("apk"), copy);
    assertEquals("apk", copy.toString(StandardCharsets.UTF_8));
    // Declared sizes of 4 and of 2 both fail against 3 bytes, so a stream longer than the declared
    // size is rejected as well as a short one, and so is a wrong digest.
    ReleaseIndex longer = ReleaseIndex.read(PACKAGE + "\t28\t1.28\t4\t" + digest, PACKAGE);
    assertThrows(ReleaseIndex.IntegrityException.class, () -> longer.verify(stream("apk"), null));
    ReleaseIndex other = ReleaseIndex.read(PACKAGE + "\t28\t1.28\t3\t" + sha256("apq"), PACKAGE);
    assertThrows(ReleaseIndex.IntegrityException.class, () -> other.verify(stream("apk"), null));
    ReleaseIndex shorter = ReleaseIndex.read(PACKAGE + "\t28\t1.28\t2\t" + digest, PACKAGE);
    assertThrows(ReleaseIndex.IntegrityException.class, () -> shorter.verify(stream("apk"), null));
  }

  private static ByteArrayInputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String sha256(String text) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
    return hex.toString();
  }
}
