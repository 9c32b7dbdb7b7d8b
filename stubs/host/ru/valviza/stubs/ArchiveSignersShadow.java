// Stand-in for the platform's APK archive reader under Robolectric, which can't read an APK's
// signers (the platform's verifier needs native code): the archive is parsed as Robolectric does,
// and for GET_SIGNATURES or GET_SIGNING_CERTIFICATES its signatures and signingInfo are filled
// from the APK's JAR signers. Registered for every run in robolectric.properties.
package ru.valviza.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSignersShadow extends ShadowApplicationPackageManager {
  private static final int SIGNERS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNERS);
    if (info == null || (flags & SIGNERS) == 0) return info;
    Signature[] signers = signers(path);
    if (signers.length == 0) return info;
    info.signatures = signers;
    info.signingInfo = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
    return info;
  }

  /** The certificates that signed every entry of the archive, or none when any entry is unsigned. */
  private static Signature[] signers(String path) {
    // Only JAR (v1) signatures are read here, so an APK signed only with APK Signature Scheme v2
    // or later gets no signers. The platform verifies those schemes as well.
    Set<Signature> signers = new LinkedHashSet<>();
    try (JarFile jar = new JarFile(path, true)) {
      for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
        JarEntry entry = entries.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream input = jar.getInputStream(entry)) {
          input.readAllBytes();
        }
        CodeSigner[] signed = entry.getCodeSigners();
        if (signed == null) return new Signature[0];
        for (CodeSigner signer : signed) {
          signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
        }
      }
    } catch (IOException | java.security.GeneralSecurityException | SecurityException unreadable) {
      return new Signature[0];
    }
    return signers.toArray(new Signature[0]);
  }
}
