package com.elmedex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Explicit acquisition and PackageInstaller workflow for official APK updates. */
final class AppUpdate {
    /**
     * Request code for the install-sources settings screen.
     */
    static final int INSTALL_PERMISSION = 3;
    private static final String TAG = "ElmeDexUpdate";

    private final Activity activity;
    private final Button button;
    private final boolean spanish;
    /**
     * A single thread runs checks and downloads one at a time, in order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AndroidRelease awaitingPermission;
    private boolean closed, resumed = true;
    /**
     * -1 means no staged session is waiting for commit.
     */
    private int stagedSession = -1;

    AppUpdate(Activity activity, Button button, boolean spanish) {
        this.activity = activity; this.button = button; this.spanish = spanish;
    }

    private String text(String en, String es) { return spanish ? es : en; }

    void check() {
        setBusy(text("Checking for updates…", "Buscando actualizaciones…"));
        worker.execute(() -> {
            try {
                String installed = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                AndroidRelease release = AndroidRelease.check(activity, installed);
                activity.runOnUiThread(() -> {
                    setReady();
                    if (closed) return;
                    if (release == null)
                        dialog(text("ElmeDex is up to date.", "ElmeDex está actualizado."))
                                .show();
                    else dialog(text("ElmeDex " + release.version + " is available.",
                            "ElmeDex " + release.version + " está disponible."))
                            .setPositiveButton(text("Download update", "Descargar actualización"),
                                    (dialogInterface, which) -> requestInstall(release)).show();
                });
            } catch (Exception error) { showError(error); }
        });
    }

    /**
     * Before API 26 there is no per-app install permission to request.
     */
    private boolean canInstall() { return Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls(); }

    private void requestInstall(AndroidRelease release) {
        if (canInstall()) { download(release); return; }
        dialog(text("To install the update, allow ElmeDex to install apps when Android opens Settings.",
                "Para instalar la actualización, permite que ElmeDex instale aplicaciones en Ajustes."))
                .setPositiveButton(text("Open settings", "Abrir Ajustes"), (dialogInterface, which) -> {
                    try {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        // The release is remembered before leaving so permissionResult can resume
                        // it. It is cleared if Settings cannot open.
                        awaitingPermission = release;
                        activity.startActivityForResult(settings, INSTALL_PERMISSION);
                    } catch (ActivityNotFoundException | SecurityException error) {
                        awaitingPermission = null;
                        showError(error);
                    }
                }).show();
    }

    void permissionResult() {
        // The release is consumed once. If the permission is still missing, it is dropped without
        // a message.
        AndroidRelease release = awaitingPermission; awaitingPermission = null;
        if (release != null && canInstall()) download(release);
    }

    private void download(AndroidRelease release) {
        setBusy(text("Downloading update…", "Descargando actualización…"));
        worker.execute(() -> {
            File apk = null;
            try {
                // The temporary APK lives in the cache directory. It is deleted in finally,
                // whether its bytes reached the session or the step failed.
                apk = File.createTempFile("shining-update-", ".apk", activity.getCacheDir());
                try (OutputStream output = new FileOutputStream(apk)) {
                    release.download(activity, output);
                }
                // Require the same package, version name, a higher version code and the same
                // signing set before staging the file as an update.
                verifyPackage(apk, release.version);
                int id = stage(apk, release.size);
                activity.runOnUiThread(() -> {
                    // If the activity closed while staging, the session is abandoned instead of
                    // kept.
                    if (closed) abandon(id);
                    else { stagedSession = id; commitWhenResumed(); }
                });
            } catch (Exception error) { showError(error); }
            finally {
                if (apk != null) apk.delete();
            }
        });
    }

    private void verifyPackage(File apk, String version)
            throws IOException, PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SIGNATURES);
        PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        // The version code must be strictly higher, so an equal code fails even with a matching
        // version name.
        if (candidate == null || !installed.packageName.equals(candidate.packageName)
                || !version.equals(candidate.versionName)
                || versionCode(candidate) <= versionCode(installed)
                || !sameSigners(installed.signatures, candidate.signatures))
            throw new IOException("APK package, version or signing certificate does not match");
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long code also includes the major version bits.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    private static boolean sameSigners(Signature[] installed, Signature[] candidate) {
        // Set comparison ignores order and duplicates. An installed package without signatures
        // never matches.
        return installed != null && candidate != null && installed.length > 0
                && new HashSet<>(Arrays.asList(installed))
                        .equals(new HashSet<>(Arrays.asList(candidate)));
    }

    private PackageInstaller installer() {
        return activity.getPackageManager().getPackageInstaller();
    }

    /** Streams the verified APK into a PackageInstaller session and returns the session id. */
    private int stage(File apk, long size) throws IOException {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The session is bound to this package name, and the size is given up front.
        params.setAppPackageName(activity.getPackageName()); params.setSize(size);
        // From API 31 the user must confirm the install even when the app could install without
        // asking.
        if (Build.VERSION.SDK_INT >= 31)
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int id = installer().createSession(params);
        try (PackageInstaller.Session session = installer().openSession(id);
             FileInputStream input = new FileInputStream(apk);
             OutputStream output = session.openWrite("base.apk", 0, size)) {
            byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Lets shutdownNow from close stop a long copy.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Update interrupted");
                output.write(buffer, 0, read);
            }
            // Flushes the written bytes to storage before the session is closed.
            session.fsync(output);
        } catch (IOException | RuntimeException error) {
            // A failed copy abandons the session so it does not linger, then the error is
            // rethrown.
            abandon(id);
            throw error;
        }
        return id;
    }

    private void abandon(int id) {
        try { installer().abandonSession(id); }
        catch (RuntimeException error) { Log.w(TAG, "Could not abandon update session", error); }
    }

    private void commitWhenResumed() {
        // Commits only while the activity is resumed, and resume retries a deferred session.
        if (!resumed || stagedSession < 0) return;
        int id = stagedSession;
        // Cleared first so the session is committed only once and close no longer abandons it.
        stagedSession = -1;
        Intent callback = new Intent(activity, UpdateInstallReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability. It is mutable so the installer
        // can add its status extras.
        if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
        try (PackageInstaller.Session session = installer().openSession(id)) {
            // Using the session id as the request code gives each session its own PendingIntent.
            PendingIntent status = PendingIntent.getBroadcast(activity, id, callback, flags);
            session.commit(status.getIntentSender());
            setReady();
        } catch (IOException | RuntimeException error) {
            abandon(id);
            showError(error);
        }
    }

    void resume() { resumed = true; commitWhenResumed(); }
    void pause() { resumed = false; }

    void close() {
        closed = true;
        // Interrupts the worker. fetch and stage both check the interrupt flag.
        worker.shutdownNow();
        if (stagedSession >= 0) abandon(stagedSession);
    }

    private void setBusy(String label) { button.setEnabled(false); button.setText(label); }

    private void setReady() {
        button.setEnabled(true);
        button.setText(text("Check for updates", "Buscar actualizaciones"));
    }

    private AlertDialog.Builder dialog(String message) {
        return new AlertDialog.Builder(activity)
                .setTitle(text("ElmeDex update", "Actualización de ElmeDex"))
                .setMessage(message)
                .setNeutralButton(text("GitHub releases", "Versiones en GitHub"),
                        (dialog, which) -> openPage())
                .setNegativeButton(android.R.string.cancel, null);
    }

    private void showError(Exception error) {
        Log.w(TAG, "Update failed", error);
        // May be called from the worker thread. The dialog is skipped once the updater is closed.
        activity.runOnUiThread(() -> {
            if (closed) return;
            setReady();
            dialog(text("Could not complete the update. Try again or open the release page.",
                    "No se pudo completar la actualización. Inténtalo de nuevo o abre la página de versiones."))
                    .show();
        });
    }

    private void openPage() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AndroidRelease.PAGE)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(activity, text("Could not open the release page.", "No se pudo abrir la página de versiones."), Toast.LENGTH_LONG).show();
        }
    }
}
