/*
 * Drives the launcher's "Check for updates" flow under Robolectric against a local ReleaseServer
 * that serves a copy of a signed update APK. Setup copies the APK into a temporary file and starts
 * MainActivity. It then registers the keystore's "release" certificate as the installed app's
 * signer, so the served update matches unless a test alters the file or the signer. Each test
 * serves a version, then steps through dialogs with next(), which clicks and waits until a
 * different dialog is the latest. Failures are read from the throwable of the last log entry under
 * the update tag.
 */
package com.elmedex.android;

import static com.elmedex.android.LauncherTesting.await;
import static com.elmedex.android.LauncherTesting.settle;
import static com.elmedex.android.LauncherTesting.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.provider.Settings;
import android.widget.Button;

import com.elmedex.stubs.ReleaseServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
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
import org.robolectric.shadows.ShadowToast;

/**
 * "Check for updates" against the release stand-in in stubs/ (see README), which serves the
 * update APK that the build signs with the stand-in's key.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  @Rule
  public TemporaryFolder temporary = new TemporaryFolder();
  private ReleaseServer server;
  private File apk;
  private MainActivity activity;

  @Before
  public void launch() throws Exception {
    // The APK sits in a per-test temporary folder, so a test that corrupts it leaves the next test
    // a fresh copy.
    apk = temporary.newFile("update.apk");
    copyUpdate();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(activity);
    // The keystore path comes from a build system property, and serve() hands the same file to
    // ReleaseServer. Its "release" certificate becomes the installed package's signer.
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("release.stub.keystore"))) {
      keys.load(in, "changeit".toCharArray());
    }
    signInstalled(keys.getCertificate("release").getEncoded());
    // Robolectric keeps this permission from one test to the next.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
  }

  private void copyUpdate() throws Exception {
    Files.copy(Paths.get(System.getProperty("release.stub.apk")), apk.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }

  /** The installed app's signer, as the host's package manager gives it. */
  private void signInstalled(byte[] certificate) {
    // Replaces the signatures on the package manager's own record for this package. A download is
    // then accepted or refused by comparison with these bytes, as the signer test shows.
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.elmedex.android")
        .signatures = new Signature[] {new Signature(certificate)};
  }

  private List<PackageInstaller.SessionInfo> sessions() {
    return activity.getPackageManager().getPackageInstaller().getAllSessions();
  }

  @After
  public void stop() {
    if (server != null) {
      server.close();
    }
  }

  /**
   * A new server advertises the given version and is handed the APK file and keystore. Only the
   * latest server is closed by stop().
   */
  private void serve(String version) throws Exception {
    server = new ReleaseServer(apk, version, new File(System.getProperty("release.stub.keystore")));
  }

  /** Presses a button and waits for the next dialog. */
  private static AlertDialog next(Button button) throws InterruptedException {
    return next(button::performClick);
  }

  private static AlertDialog next(Runnable action) throws InterruptedException {
    // The current latest dialog is recorded before the action. The wait is for a change of
    // identity, so a dialog that was already showing cannot satisfy it.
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
    // Takes the message of the throwable in the last entry under the update tag. An empty log
    // makes get(-1) throw, which fails the test.
    return logs.get(logs.size() - 1).throwable.getMessage();
  }

  @Test
  public void checkOffersANewerReleaseOnly() throws Exception {
    serve("1.0.1");
    AlertDialog offer = next(view(activity, Button.class, "Check for updates"));
    assertEquals("ElmeDex 1.0.1 is available.", message(offer));
    assertEquals("Download update",
        offer.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    // The first server is closed before serve() replaces the field, because stop() only closes the
    // one still referenced.
    server.close();
    serve("1.0.0");
    // 1.0.0 is the installed version (the share report in LauncherTest shows the app as 1.0.0), so
    // nothing newer is offered.
    assertEquals("ElmeDex is up to date.",
        message(next(view(activity, Button.class, "Check for updates"))));
  }

  @Test
  public void downloadWaitsForThePermissionThenCommitsTheSession() throws Exception {
    serve("1.0.1");
    AlertDialog offer = next(view(activity, Button.class, "Check for updates"));
    AlertDialog ask = next(offer.getButton(DialogInterface.BUTTON_POSITIVE));
    // Setup denied install permission, so confirming here opens the unknown-sources settings
    // screen for a result instead of creating an install session.
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals(AppUpdate.INSTALL_PERMISSION, settings.requestCode);
    // No install session may exist before the permission is granted.
    assertEquals(0, sessions().size());

    // Grants the permission, then answers the settings request with RESULT_OK, which resumes the
    // download.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    // This host's installer answers a commit at once through the session's PendingIntent, with
    // no status extra, which UpdateInstallReceiver takes as a failure.
    await(() -> ShadowToast.shownToastCount() > 0);
    assertEquals("Android could not install the update.", ShadowToast.getTextOfLatestToast());
    // One session, for this package, was created and committed. The check button is enabled again
    // after the failure.
    assertEquals(1, sessions().size());
    assertEquals("com.elmedex.android", sessions().get(0).getAppPackageName());
    assertTrue(view(activity, Button.class, "Check for updates").isEnabled());
  }

  @Test
  public void downloadRefusesAChangedFileOrAnotherSigner() throws Exception {
    // Permission is granted up front, so accepting the offer goes straight to download and
    // verification.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    serve("1.0.1");
    AlertDialog offer = next(view(activity, Button.class, "Check for updates"));
    // The file changes after the release was read: same size, other bytes.
    try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
      // write(1) overwrites the first byte in place and keeps the length, so only the checksum can
      // catch the change.
      file.write(1);
    }
    AlertDialog error = next(offer.getButton(DialogInterface.BUTTON_POSITIVE));
    assertEquals("Could not complete the update. Try again or open the release page.",
        message(error));
    assertEquals("APK download failed its checksum", failure());

    // The intact update, signed by another key than the installed app's.
    copyUpdate();
    // Arbitrary bytes that cannot match the certificate the APK was signed with.
    signInstalled(new byte[] {1, 2, 3});
    offer = next(view(activity, Button.class, "Check for updates"));
    next(offer.getButton(DialogInterface.BUTTON_POSITIVE));
    assertEquals("APK package, version or signing certificate does not match", failure());
    // Neither refused download left an install session behind.
    assertEquals(0, sessions().size());
  }
}
