package com.elmedex.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Captures the exit reason Android recorded for the game process. */
final class AndroidExitInfo {
    /**
     * Kept in a nested class so ApplicationExitInfo, which needs API 30, is only touched after
     * capture has passed the supportsHistory check.
     */
    private static final class Api30 {
        static void capture(Context context, File root) {
            String status = DiagnosticReport.tail(DiagnosticReport.statusFile(context.getFilesDir()),
                    DiagnosticReport.STATUS_BYTES);
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return;
            // Pid 0 asks for every process of the package, and at most the 16 newest exit records
            // come back.
            List<ApplicationExitInfo> history = manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 16);
            List<ExitDiagnostics.Record> records = new ArrayList<>();
            if (history == null) return;
            for (ApplicationExitInfo entry : history) {
                records.add(new ExitDiagnostics.Record(entry.getProcessName(), entry.getPid(),
                        entry.getTimestamp(), entry.getReason(), entry.getStatus(), entry.getPss(),
                        entry.getRss(), entry.getDescription()));
            }
            ExitDiagnostics.Record selected = ExitDiagnostics.select(
                    context.getPackageName() + ":game", status, records);
            // The last flag is true when the game process is running again or its state cannot be
            // read.
            ExitDiagnostics.append(context.getFilesDir(), root, status, selected, !gameAbsent(context));
        }
    }

    /** Returns -1 when the Android service query cannot answer; 0 means the game is absent. */
    static int gamePid(Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> running =
                    manager == null ? null : manager.getRunningAppProcesses();
            if (running == null) return -1;
            String process = context.getPackageName() + ":game";
            for (ActivityManager.RunningAppProcessInfo item : running)
                if (process.equals(item.processName)) return item.pid;
            return 0;
        } catch (RuntimeException error) {
            return -1;
        }
    }

    static boolean gameAbsent(Context context) { return gamePid(context) == 0; }

    static void capture(Context context, File root) {
        // A pid of -1 counts as not absent, so an unreadable process list skips capture.
        if (!ExitDiagnostics.supportsHistory(Build.VERSION.SDK_INT)
                || root == null || !gameAbsent(context)) return;
        try {
            Api30.capture(context, root);
        } catch (RuntimeException ignored) {
            // Exit collection must never become a second launcher failure.
        }
    }

    static void beforePlay(Context context, File root) {
        // Archiving happens only while the game process is absent. Capture repeats that check
        // itself.
        if (!gameAbsent(context)) return;
        capture(context, root);
        ExitDiagnostics.archive(context.getFilesDir(), root);
    }
}
