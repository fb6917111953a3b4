/*
 * Runs GameActivity under Robolectric and reads the status file it writes into the files folder.
 * It checks the recorded stage after a normal start and after a native library load failure.
 */
package com.elmedex.android;

import static com.elmedex.android.LauncherTesting.files;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  /** A game whose native libraries cannot be loaded. */
  public static class MissingLibraries extends GameActivity {
    /**
     * Throwing from getLibraries makes create fail as a library that cannot be found would.
     */
    @Override
    protected String[] getLibraries() {
      throw new UnsatisfiedLinkError("libmain.so not found");
    }
  }

  private static String status() throws Exception {
    return new String(Files.readAllBytes(DiagnosticReport.statusFile(files()).toPath()));
  }

  @Test
  public void gameFollowsTheRotationChoiceAndRecordsItsStages() throws Exception {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
        .putExtra(GameActivity.EXTRA_LANDSCAPE, false);
    GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    // Landscape set to false gives the full-user orientation.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, game.getRequestedOrientation());
    // After a normal start: stage native_return and this process's pid, with nothing after it.
    assertTrue(status().matches(
        "[0-9]+ native_return\npid=" + android.os.Process.myPid()));
  }

  @Test
  public void failedLibraryLoadIsRecordedAndRethrown() throws Exception {
    // The error still reaches the caller after being recorded.
    assertThrows(UnsatisfiedLinkError.class,
        () -> Robolectric.buildActivity(MissingLibraries.class).create());
    // Stage startup_error, a pid, then the error's text on a third line.
    assertTrue(status().matches("[0-9]+ startup_error\npid=[0-9]+\n"
        + "java.lang.UnsatisfiedLinkError: libmain.so not found"));
  }
}
