package com.elmedex.android;

import static com.elmedex.android.LauncherTesting.await;
import static com.elmedex.android.LauncherTesting.settle;
import static com.elmedex.android.LauncherTesting.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.Button;

import com.elmedex.stubs.ReleaseServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** "Check for updates" against the release stand-in in stubs/ (see README). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();
  private ReleaseServer server;
  private File apk;
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    apk = temporary.newFile("update.apk");
    try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
      file.write(new byte[8192]);
    }
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(activity);
  }

  @After
  public void stop() {
    if (server != null) {
      server.close();
    }
  }

  private void serve(String version) throws Exception {
    server = new ReleaseServer(apk, version, new File(System.getProperty("release.stub.keystore")));
  }

  /** Presses a button and waits for the next dialog. */
  private static AlertDialog next(Button button) throws InterruptedException {
    return next(button::performClick);
  }

  private static AlertDialog next(Runnable action) throws InterruptedException {
    AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
    action.run();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String message(AlertDialog dialog) {
    return shadowOf(dialog).getMessage().toString();
  }

  private static String failure() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ElmeDexUpdate");
    return logs.get(logs.size() - 1).throwable.getMessage();
  }

  @Test
  public void checkOffersANewerReleaseOnly() throws Exception {
    serve("1.0.1");
    AlertDialog offer = next(view(activity, Button.class, "Check for updates"));
    assertEquals("ElmeDex 1.0.1 is available.", message(offer));
    assertEquals("Download update",
        offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    server.close();
    serve("1.0.0");
    assertEquals("ElmeDex is up to date.",
        message(next(view(activity, Button.class, "Check for updates"))));
  }

  @Test
  public void downloadWaitsForThePermissionAndChecksTheFile() throws Exception {
    serve("1.0.1");
    AlertDialog offer = next(view(activity, Button.class, "Check for updates"));
    AlertDialog ask = next(offer.getButton(DialogInterface.BUTTON_POSITIVE));
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals(AppUpdate.INSTALL_PERMISSION, settings.requestCode);

    // The file changes after the release was read: same size, other bytes.
    try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
      file.write(1);
    }
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    AlertDialog error = next(
        () -> shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null));
    assertEquals("Could not complete the update. Try again or open the release page.",
        message(error));
    assertEquals("APK download failed its checksum", failure());

    // An intact file passes size and digest and reaches the package check, which this host
    // refuses: its package manager reads no signatures from an archive.
    offer = next(view(activity, Button.class, "Check for updates"));
    next(offer.getButton(DialogInterface.BUTTON_POSITIVE));
    assertEquals("APK package, version or signing certificate does not match", failure());
  }
}
