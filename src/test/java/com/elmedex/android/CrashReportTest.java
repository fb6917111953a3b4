/*
 * Checks the crash outbox end to end. Setup leaves the status file and game log of a failed run,
 * then starts MainActivity, which queues one report. It also runs a local HttpServer whose
 * response code the test chooses. send() uses a fresh CrashUpload on the same files folder with
 * CrashUpload.post, so the tests look at the outbox folder on disk that the activity filled.
 */
package com.elmedex.android;

import static com.elmedex.android.LauncherTesting.files;
import static com.elmedex.android.LauncherTesting.folder;
import static com.elmedex.android.LauncherTesting.settle;
import static com.elmedex.android.LauncherTesting.view;
import static com.elmedex.android.LauncherTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
  private HttpServer server;
  private String received;
  private int answer;
  private ActivityController<MainActivity> controller;

  /** A failed run left by the game, then the launcher opened with automatic reports on. */
  @Before
  public void failedRun() throws Exception {
    // Ten seconds old, stage native_enter, with a pid: an attempt that entered native code and
    // recorded no later stage, which the launcher queues as a failed run.
    write(DiagnosticReport.statusFile(files()),
        (System.currentTimeMillis() - 10_000) + " native_enter\npid=4321");
    // The log holds a host with a port, a room code and an absolute path, one for each scrub rule
    // the queued report must pass through.
    write(new File(folder(), "elmedex.log"), "net: relay relay.example.net:47900 room=QX7\n"
        + "crash: SIGSEGV reading /storage/emulated/0/saves/slot1.sav\n");
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    settle(controller.get());
    // Port 0 lets the system choose a free port; send() reads it back from getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/reports", exchange -> {
      received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Length -1 sends the status with no body. The test sets answer before each send.
      exchange.sendResponseHeaders(answer, -1);
      exchange.close();
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static File[] pending() {
    File[] reports = new File(files(), "crash-reports").listFiles();
    return reports == null ? new File[0] : reports;
  }

  private void send() {
    new CrashUpload(files()).uploadOne(
        "http://127.0.0.1:" + server.getAddress().getPort() + "/reports", CrashUpload::post);
  }

  @Test
  public void failedRunIsQueuedOnceWithoutPrivateDetailsAndSent() throws Exception {
    assertEquals(1, pending().length);
    String report = new String(Files.readAllBytes(pending()[0].toPath()), StandardCharsets.UTF_8);
    assertTrue(report.contains("crash: SIGSEGV reading <path>"));
    assertTrue(report.contains("net: relay <address> room=<room>"));
    assertFalse(report.contains("slot1") || report.contains("relay.example") || report.contains("QX7"));
    // Pause and resume check the same failure again. The cleaned text gives the same SHA-256 id,
    // so capture finds the pending file and adds nothing.
    controller.pause().resume();
    assertEquals(1, pending().length);

    // A 500 makes post throw an IOException, so uploadOne logs it and leaves the file pending.
    answer = 500;
    send();
    assertEquals(1, pending().length);
    answer = 204;
    send();
    // The delivered body is exactly the queued file's text.
    assertEquals(report, received);
    assertEquals(0, pending().length);
    // The delivered id is now listed in crash-reports-sent.txt, so a new check of the same failure
    // still queues nothing.
    controller.pause().resume();
    assertEquals(0, pending().length);
  }

  @Test
  public void turningReportsOffDeletesThePendingOnes() {
    assertEquals(1, pending().length);
    // Unchecking the box empties the outbox folder at once.
    view(controller.get(), CheckBox.class, "Automatic crash reports").setChecked(false);
    assertEquals(0, pending().length);
  }
}
