/*
 * Checks how UpdateInstallReceiver handles PackageInstaller statuses. A pending user action starts
 * the confirmation intent it carries, in a new task. Success and an aborted install stay silent,
 * and a plain failure shows a toast. Each status is sent as an explicit broadcast before the
 * assertions run.
 */
package com.elmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateInstallReceiverTest {
  /** Sends the installer's status to the receiver's component, as the session's broadcast does. */
  private static void receive(int status, Intent confirmation) {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(app, UpdateInstallReceiver.class)
        .putExtra(PackageInstaller.EXTRA_STATUS, status)
        .putExtra(Intent.EXTRA_INTENT, confirmation));
    // Robolectric delivers the broadcast on the main looper, so the receiver has not run until the
    // looper is idled.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void installerStatusOpensTheConfirmationOrReportsFailure() {
    Application app = RuntimeEnvironment.getApplication();
    receive(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.intent.action.CONFIRM"));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("android.intent.action.CONFIRM", started.getAction());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    receive(PackageInstaller.STATUS_SUCCESS, null);
    receive(PackageInstaller.STATUS_FAILURE_ABORTED, null);
    // No toast after both statuses proves that neither success nor abort shows one.
    assertEquals(0, ShadowToast.shownToastCount());
    receive(PackageInstaller.STATUS_FAILURE, null);
    assertEquals("Android could not install the update.", ShadowToast.getTextOfLatestToast());
  }
}
