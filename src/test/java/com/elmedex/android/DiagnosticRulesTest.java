/*
 * Unit tests for the rules in DiagnosticReport and ExitDiagnostics that decide which log lines and
 * exit records belong to the current game attempt. Each call takes the log text, the status text
 * (which starts with the attempt's millisecond timestamp) and a time checked against that attempt.
 * Cases differ in only one of these inputs.
 */
package com.elmedex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DiagnosticRulesTest {
  private static final long ATTEMPT = 1_000_000L;
  /**
   * Attempt time, stage native_enter and pid 42, the same pid the exit lines carry.
   */
  private static final String RUNNING = ATTEMPT + " native_enter\npid=42";

  private static String exit(int reason, int status) {
    // An Android exit line for the given reason and status, in the form the log holds.
    return "os-exit: Android process exit reason=" + reason + " (x) status=" + status + " pid=42\n";
  }

  @Test
  public void failureTakesTheLastCauseOfTheCurrentAttempt() {
    // The last cause line wins: the process error replaces the earlier crash.
    assertEquals("process error: two", DiagnosticReport.failure(
        "crash: one\nprocess error: two\n", RUNNING, ATTEMPT));
    // A clean "exit code 0" after the crash clears it, giving an empty result.
    assertEquals("", DiagnosticReport.failure(
        "crash: one\nhost64: exit code 0\n", RUNNING, ATTEMPT));
    // "exit code x" is not a number and is skipped, leaving exit code 3 as the last cause.
    assertEquals("host64: exit code 3", DiagnosticReport.failure(
        "host64: exit code 3\nhost64: exit code x\n", RUNNING, ATTEMPT));
    // 1001 ms before the attempt is too old, while 1000 ms still counts. The window therefore
    // reaches exactly one second back.
    assertEquals("", DiagnosticReport.failure("crash: old\n", RUNNING, ATTEMPT - 1001));
    assertEquals("crash: same run", DiagnosticReport.failure(
        "crash: same run\n", RUNNING, ATTEMPT - 1000));
    // With a startup_error stage, the cause is the status text after the stage line, even with an
    // empty log and time 0.
    assertEquals("java.lang.Error: boom", DiagnosticReport.failure(
        "", ATTEMPT + " startup_error\njava.lang.Error: boom", 0));
  }

  @Test
  public void onlyAbnormalExitsAreQueued() {
    assertTrue(DiagnosticReport.shouldQueue("crash: one\n", RUNNING, ATTEMPT));
    // Reasons 10, 11 and 1 with status 0 are not queued; reason 1 with status 2 is.
    assertFalse(DiagnosticReport.shouldQueue(exit(10, 0), RUNNING, ATTEMPT));
    assertFalse(DiagnosticReport.shouldQueue(exit(11, 0), RUNNING, ATTEMPT));
    assertFalse(DiagnosticReport.shouldQueue(exit(1, 0), RUNNING, ATTEMPT));
    assertTrue(DiagnosticReport.shouldQueue(exit(1, 2), RUNNING, ATTEMPT));
    // Only the last exit line decides: a log ending in reason 3 is queued, and one ending in
    // reason 10 is not.
    assertTrue(DiagnosticReport.shouldQueue(exit(10, 0) + exit(3, 0), RUNNING, ATTEMPT));
    assertFalse(DiagnosticReport.shouldQueue(exit(3, 0) + exit(10, 0), RUNNING, ATTEMPT));
    assertFalse(DiagnosticReport.shouldQueue(exit(3, 0), RUNNING, ATTEMPT - 1001));
  }

  @Test
  public void selectTakesTheNewestRecordOfTheAttempt() {
    // The records differ only in process name, pid and timestamp.
    ExitDiagnostics.Record earlier = record("game", 42, ATTEMPT - 1);
    ExitDiagnostics.Record first = record("game", 42, ATTEMPT);
    ExitDiagnostics.Record newest = record("game", 42, ATTEMPT + 5);
    ExitDiagnostics.Record otherPid = record("game", 7, ATTEMPT + 9);
    ExitDiagnostics.Record otherProcess = record("main", 42, ATTEMPT + 9);
    List<ExitDiagnostics.Record> records =
        Arrays.asList(earlier, newest, first, otherPid, otherProcess);
    // The newest "game" record with pid 42 at or after the attempt wins, whatever its list
    // position. The record one millisecond earlier is never taken.
    assertSame(newest, ExitDiagnostics.select("game", RUNNING, records));
    // With no pid line, any pid of the game process qualifies, so otherPid is newest. The "main"
    // record is still excluded.
    assertSame(otherPid, ExitDiagnostics.select("game", ATTEMPT + " native_enter", records));
    assertNull(ExitDiagnostics.select("game", RUNNING, Arrays.asList(earlier, otherPid)));
    // Status text with no leading timestamp matches nothing.
    assertNull(ExitDiagnostics.select("game", "no attempt", records));
  }

  private static ExitDiagnostics.Record record(String process, int pid, long timestamp) {
    return new ExitDiagnostics.Record(process, pid, timestamp, 4, 0, 0, 0, "");
  }
}
