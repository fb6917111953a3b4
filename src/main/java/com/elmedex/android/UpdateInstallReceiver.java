/*
 * Receives the status broadcast from a PackageInstaller session and reacts to the result of an
 * update install. When the system needs the user to confirm, it opens the confirmation screen the
 * system supplied; success and user cancellation end silently. Every other outcome, including a
 * confirmation that cannot be opened, is logged with the installer's message and reported in a
 * long toast, in Spanish when the device language is Spanish and English otherwise.
 */
package com.elmedex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

public final class UpdateInstallReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing status extra is treated as failure, so it ends in the error toast.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmation != null) {
        try {
          // The receiver's context is not an activity, so the activity needs a new task to start.
          confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(confirmation);
          // Returning here skips the error toast; a null intent or a failed launch falls through
          // to it instead.
          return;
        } catch (RuntimeException installerUnavailable) {
          Log.w("ElmeDexUpdate", "Could not open the installer",
              installerUnavailable);
        }
      }
    } else if (status == PackageInstaller.STATUS_SUCCESS
        || status == PackageInstaller.STATUS_FAILURE_ABORTED) {
      // Success and user cancellation need no message.
      return;
    }
    Log.w("ElmeDexUpdate",
        "Installer status " + status + ": "
            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    boolean spanish = "es".equals(Locale.getDefault().getLanguage());
    Toast.makeText(context, spanish
            ? "Android no pudo instalar la actualización."
            : "Android could not install the update.",
        Toast.LENGTH_LONG).show();
  }
}
