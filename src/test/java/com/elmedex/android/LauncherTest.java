/*
 * UI tests for MainActivity under Robolectric. LauncherTesting helpers find views by their text,
 * wait for background work with settle, and write files into the app's folders. The tests cover
 * tab pages, ROM picking and examination, ROM discovery on resume, the language file, saved
 * choices, and what Play hands to GameActivity. They also check how a failed attempt is shown,
 * logged and shared. All state lives in files and stored settings, so pause and resume or a second
 * launch reads it again.
 */
package com.elmedex.android;

import static com.elmedex.android.LauncherTesting.MIB;
import static com.elmedex.android.LauncherTesting.await;
import static com.elmedex.android.LauncherTesting.files;
import static com.elmedex.android.LauncherTesting.folder;
import static com.elmedex.android.LauncherTesting.rom;
import static com.elmedex.android.LauncherTesting.settle;
import static com.elmedex.android.LauncherTesting.shown;
import static com.elmedex.android.LauncherTesting.view;
import static com.elmedex.android.LauncherTesting.views;
import static com.elmedex.android.LauncherTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  /**
   * setup runs create, start and resume; settle then waits for the launcher's background work
   * before any assertion reads the screen.
   */
  private static ActivityController<MainActivity> launch() throws InterruptedException {
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    settle(controller.get());
    return controller;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** Chooses the file in the document picker that the choose button opens. */
  private static void pick(MainActivity activity, File file) throws Exception {
    view(activity, Button.class, "ROM...").performClick();
    // The button must start ACTION_OPEN_DOCUMENT for a result. Answering it with a file Uri takes
    // the same path as a real picker choice.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(file)));
    settle(activity);
  }

  /**
   * Picked files live in the cache folder, outside the app's ROM folder, so they can only reach
   * the app through the picker.
   */
  private static File picked(String name) {
    return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
  }

  /** The attempt the game left: a stage with a pid, and the game's log holding the given line. */
  private static long failedRun(String stage, String log) throws Exception {
    // Ten seconds back, so a log written now falls after the attempt and belongs to it.
    long attempt = System.currentTimeMillis() - 10_000;
    write(DiagnosticReport.statusFile(files()), attempt + " " + stage + "\npid=4321");
    write(new File(folder(), "elmedex.log"), log);
    return attempt;
  }

  /**
   * The fields are used in order: 0 for the border, 1 for the host, 2 for the room, as the env
   * file in the Play test shows.
   */
  private static void chooseSettings(MainActivity activity) {
    view(activity, RadioButton.class, "Classic").performClick();
    List<EditText> fields = views(activity, EditText.class);
    fields.get(0).setText("8");
    view(activity, CheckBox.class, "landscape").setChecked(false);
    view(activity, CheckBox.class, "Connect by IP").setChecked(true);
    fields.get(1).setText("myhost");
    view(activity, CheckBox.class, "Use a room").setChecked(true);
    fields.get(2).setText("R1");
  }

  @Test
  public void tabShowsItsPageAndHidesTheOthers() throws Exception {
    MainActivity activity = launch().get();
    assertTrue(shown(activity).contains("No ROM yet."));
    // The start page shows exactly one image.
    assertEquals(1, views(activity, ImageView.class).size());
    view(activity, Button.class, "Video").performClick();
    assertTrue(shown(activity).contains("Display mode"));
    assertFalse(shown(activity).contains("No ROM yet."));
    assertFalse(shown(activity).contains("Automatic crash reports"));
  }

  @Test
  public void pickedRomIsCopiedOrRefusedWithTheReason() throws Exception {
    MainActivity activity = launch().get();
    // A cartridge with code AU2P is stored as rom.gba at its full length, with a note about the
    // region.
    pick(activity, rom(picked("mine.gba"), "AU2P", MIB, true));
    assertTrue(shown(activity).contains("ROM stored: it is the European cartridge (AU2P), but"));
    File copy = new File(folder(), "rom.gba");
    assertEquals(MIB, copy.length());

    // Another game code is refused and the stored copy keeps its earlier length.
    pick(activity, rom(picked("other.gba"), "BXYZ", 2 * MIB, true));
    assertTrue(shown(activity).contains(
        "\"other.gba\" is another game (code BXYZ). This port needs your dump"));
    assertTrue(shown(activity).contains("The ROM you already had is kept."));
    assertEquals(MIB, copy.length());

    // One byte under MIB is refused as too small.
    pick(activity, rom(picked("small.gba"), "AU2P", MIB - 1, true));
    assertTrue(shown(activity).contains("(it is too small)"));
  }

  @Test
  public void examinationTellsVersionsAndHeadersApart() throws Exception {
    MainActivity activity = launch().get();
    pick(activity, rom(picked("x.gba"), "AU2X", MIB, true));
    assertTrue(shown(activity).contains(
        "ROM stored, but it is not the supported version: its game code is AU2X"));
    // The same code with the last argument false is reported as having no cartridge header.
    pick(activity, rom(picked("bare.gba"), "AU2P", MIB, false));
    assertTrue(shown(activity).contains(
        "\"bare.gba\" is not a Game Boy Advance ROM (it has no cartridge header)"));
  }

  @Test
  public void romInTheAppsFolderIsFoundOnReturn() throws Exception {
    ActivityController<MainActivity> controller = launch();
    // A ROM dropped into the app's folder after launch is found on resume and copied into rom.gba.
    rom(new File(folder(), "found.gba"), "AU2P", MIB, true);
    controller.pause().resume();
    settle(controller.get());
    String note = shown(controller.get());
    assertTrue(note.contains("Found \"found.gba\" in "));
    assertTrue(note.contains(folder().getName() + " and copied it into the app."));
    assertEquals(MIB, new File(folder(), "rom.gba").length());
  }

  @Test
  public void gameLanguageComesFromItsFile() throws Exception {
    File language = write(new File(folder(), "elmedex-language.txt"), "es\n");
    ActivityController<MainActivity> controller = launch();
    assertTrue(shown(controller.get()).contains("Game language Español"));
    // With two languages in the file, the language shows as still to be chosen.
    write(language, "es\nfr");
    controller.pause().resume();
    settle(controller.get());
    assertTrue(shown(controller.get()).contains("Game language (to be chosen)"));
  }

  @Test
  public void choicesAreKeptAcrossLaunches() throws Exception {
    ActivityController<MainActivity> first = launch();
    chooseSettings(first.get());
    // The first activity is torn down completely, so the second launch can only get the choices
    // from storage.
    first.pause().stop().destroy();
    MainActivity activity = launch().get();
    assertTrue(view(activity, RadioButton.class, "Classic").isChecked());
    assertFalse(view(activity, CheckBox.class, "landscape").isChecked());
    assertTrue(view(activity, CheckBox.class, "Connect by IP").isChecked());
    assertTrue(view(activity, CheckBox.class, "Use a room").isChecked());
    List<EditText> fields = views(activity, EditText.class);
    assertEquals("8", fields.get(0).getText().toString());
    assertEquals("myhost", fields.get(1).getText().toString());
    assertEquals("R1", fields.get(2).getText().toString());
  }

  @Test
  public void playHandsTheChoicesToTheGame() throws Exception {
    File copy = rom(new File(folder(), "rom.gba"), "AU2P", MIB, true);
    MainActivity activity = launch().get();
    chooseSettings(activity);
    view(activity, Button.class, "PLAY").performClick();
    // Classic mode, border 8 from field 0, host from field 1 with port 47900 appended, room from
    // field 2. Landscape goes as an intent extra instead.
    assertEquals("SS_MODE=classic\nSS_BORDER=8\nSS_NET=myhost:47900\nSS_NET_ROOM=R1\n",
        read(new File(folder(), "elmedex.env")));
    Intent game = shadowOf(activity).getNextStartedActivity();
    assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
    assertFalse(game.getBooleanExtra(GameActivity.EXTRA_LANDSCAPE, true));
    // Play records launch_requested with no pid line.
    assertTrue(read(DiagnosticReport.statusFile(files())).matches("[0-9]+ launch_requested\n"));

    // Without rom.gba, Play starts no game.
    copy.delete();
    view(activity, Button.class, "PLAY").performClick();
    settle(activity);
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void gameFailureIsShownOnlyForTheCurrentAttempt() throws Exception {
    long attempt = failedRun("native_enter", "starting\ncrash: SIGSEGV in the game\n");
    ActivityController<MainActivity> controller = launch();
    assertTrue(shown(controller.get()).contains(
        "The game stopped with an error:\ncrash: SIGSEGV in the game"));
    // Dating the log 5 s before the attempt makes its crash line belong to an older run, so
    // resuming hides the message.
    new File(folder(), "elmedex.log").setLastModified(attempt - 5_000);
    controller.pause().resume();
    assertFalse(shown(controller.get()).contains("The game stopped with an error"));
  }

  @Test
  public void exitRecordIsAppendedOnceAndArchivedBeforePlay() throws Exception {
    rom(new File(folder(), "rom.gba"), "AU2P", MIB, true);
    long attempt = failedRun("native_enter", "started\n");
    ShadowActivityManager manager = shadowOf((ActivityManager) RuntimeEnvironment
        .getApplication().getSystemService(Context.ACTIVITY_SERVICE));
    // Exit info for the game process with the status file's pid, one second after the attempt,
    // reason 6. The log gains a crash line that names it "anr".
    manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
        .setProcessName("com.elmedex.android:game").setPid(4321).setTimestamp(attempt + 1_000)
        .setReason(6).setStatus(0).setDescription("input dispatching timed out").build());
    ActivityController<MainActivity> controller = launch();
    File log = new File(folder(), "elmedex.log");
    assertTrue(read(log).contains("\ncrash: Android process exit reason=6 (anr) status=0 pid=4321"));
    controller.pause().resume();
    // Splitting with limit -1 keeps a trailing empty piece, so length - 1 counts the markers
    // exactly; a second resume must not add another.
    assertEquals(1, read(log).split("exit-info-id=", -1).length - 1);

    view(controller.get(), Button.class, "PLAY").performClick();
    // After Play, the marker is found in elmedex.previous.log.
    assertTrue(read(new File(folder(), "elmedex.previous.log")).contains("exit-info-id="));
  }

  @Test
  public void shareReportSendsTheDiagnostics() throws Exception {
    // The attempt reached native_return and its log ends in a clean exit.
    failedRun("native_return", "host64: exit code 0\n");
    MainActivity activity = launch().get();
    view(activity, Button.class, "Share report...").performClick();
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the actual send intent in its EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    String text = send.getStringExtra(Intent.EXTRA_TEXT);
    // The report starts with its title and the app line, then carries the status file and the log
    // tail in their own sections.
    assertTrue(text.startsWith("ElmeDex report\nApp: com.elmedex.android 1.0.0\n"));
    assertTrue(text.contains("--- Java startup ---\n"));
    assertTrue(text.contains(" native_return\npid=4321"));
    assertTrue(text.contains("--- Native log (tail) ---\nhost64: exit code 0\n"));
  }
}
