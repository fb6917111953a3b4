package com.elmedex.android;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part: Robolectric parses an archive but reads no signer from it, so this takes the
 * signers from the APK's JAR signature. An archive whose signature does not verify gives null.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveSigners extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(archiveFilePath,
        flags & ~PackageManager.GET_SIGNATURES);
    if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) {
      return info;
    }
    try (JarFile jar = new JarFile(archiveFilePath, true)) {
      JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
      // A JAR entry's certificates are known once the entry has been read to its end.
      try (InputStream in = jar.getInputStream(manifest)) {
        in.readAllBytes();
      }
      Certificate[] certificates = manifest.getCertificates();
      if (certificates != null) {
        info.signatures = new Signature[certificates.length];
        for (int i = 0; i < certificates.length; i++) {
          info.signatures[i] = new Signature(certificates[i].getEncoded());
        }
      }
      return info;
    } catch (IOException | SecurityException | CertificateEncodingException error) {
      return null;
    }
  }
}
