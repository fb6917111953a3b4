/*
 * Shadows libcore.io.Linux on API 26 and up, so that Os.rename under Robolectric moves the file on
 * the host and replaces any file already at the new path.
 */
package com.elmedex.android;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** The host's part: Robolectric leaves Os.rename empty, so this moves the file in one step. */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException error) {
      // Every host IOException, such as a move that cannot be atomic, surfaces as EIO.
      throw new ErrnoException("rename", OsConstants.EIO);
    }
  }
}
