package com.elmedex.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Outbox of the automatic crash reports: each report is kept in the app's private files folder
 * until it is sent, and the ids of the sent ones are remembered so that a failure still in the
 * logs is not queued again.
 */
final class CrashUpload {
  private static final String TAG = "ElmeDexReports";

  /** Delivers one report to the endpoint; an IOException leaves it pending. */
  interface Sender {
    void send(String endpoint, String report) throws IOException;
  }

  private final File outbox;
  private final File sent;
  private volatile boolean enabled = true;

  CrashUpload(File files) {
    outbox = new File(files, "crash-reports");
    sent = new File(files, "crash-reports-sent.txt");
  }

  /** Off deletes every pending report and keeps no new one. */
  void setEnabled(boolean on) {
    synchronized (CrashUpload.class) {
      enabled = on;
      File[] pending = on ? null : outbox.listFiles();
      for (int index = 0; pending != null && index < pending.length; index++) {
        pending[index].delete();
      }
    }
  }

  /** Keeps the report, without paths, addresses or rooms, unless it is pending or sent already. */
  void capture(String report) {
    String clean = scrub(report);
    String id = id(clean);
    synchronized (CrashUpload.class) {
      File target = new File(outbox, id + ".txt");
      if (!enabled || target.exists() || sentIds().contains(id + "\n")) {
        return;
      }
      // Written under another name first, so a half-written report is never sent.
      File part = new File(outbox, id + ".part");
      try {
        outbox.mkdirs();
        try (FileOutputStream out = new FileOutputStream(part)) {
          out.write(clean.getBytes(StandardCharsets.UTF_8));
          out.getFD().sync();
        }
        if (!part.renameTo(target)) {
          throw new IOException("Could not queue " + target);
        }
      } catch (IOException error) {
        part.delete();
        android.util.Log.w(TAG, "Could not keep the crash report", error);
      }
    }
  }

  /** Hands the oldest pending report to the sender; a delivered one is removed and remembered. */
  void uploadOne(String endpoint, Sender sender) {
    File oldest = null;
    synchronized (CrashUpload.class) {
      File[] pending = outbox.listFiles((folder, name) -> name.endsWith(".txt"));
      for (int index = 0; pending != null && index < pending.length; index++) {
        if (oldest == null || pending[index].lastModified() < oldest.lastModified()) {
          oldest = pending[index];
        }
      }
    }
    if (oldest == null) {
      return;
    }
    try {
      String report = new String(Files.readAllBytes(oldest.toPath()), StandardCharsets.UTF_8);
      // The network is used outside the lock, so capture is never held up by a slow send.
      sender.send(endpoint, report);
      synchronized (CrashUpload.class) {
        try (FileOutputStream out = new FileOutputStream(sent, true)) {
          out.write((id(report) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        oldest.delete();
      }
    } catch (IOException error) {
      android.util.Log.w(TAG, "Crash report not sent; it stays pending", error);
    }
  }

  /** Sends the report as the UTF-8 text body of a POST; only a 2xx answer counts as delivered. */
  static void post(String endpoint, String report) throws IOException {
    byte[] body = report.getBytes(StandardCharsets.UTF_8);
    HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
    try {
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(15_000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(body.length);
      connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      connection.setRequestProperty("User-Agent", "ElmeDex-Android");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
      int status = connection.getResponseCode();
      if (status < 200 || status > 299) {
        throw new IOException("Report service returned HTTP " + status);
      }
    } finally {
      connection.disconnect();
    }
  }

  /** Replaces network addresses, file paths and room codes with short placeholders. */
  static String scrub(String report) {
    return report
        // An IP address, with or without a port.
        .replaceAll("\\b[0-9]{1,3}(\\.[0-9]{1,3}){3}(:[0-9]{1,5})?\\b", "<address>")
        // A host name with a port; "(File.java:12)" in a stack trace is left alone.
        .replaceAll("(?<![\\w.(-])[A-Za-z0-9-]*[A-Za-z][A-Za-z0-9.-]*:[0-9]{1,5}\\b", "<address>")
        .replaceAll("(?<![\\w.:/-])/[^\\s\"'(),;<>]+", "<path>")
        .replaceAll("(?i)(room\\w*[ \\t:=\"]+)[^\\s\"',;)]+", "$1<room>");
  }

  private String sentIds() {
    try {
      return sent.isFile()
          ? new String(Files.readAllBytes(sent.toPath()), StandardCharsets.UTF_8) : "";
    } catch (IOException error) {
      return "";
    }
  }

  private static String id(String report) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte digit : MessageDigest.getInstance("SHA-256")
          .digest(report.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", digit));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }
}
