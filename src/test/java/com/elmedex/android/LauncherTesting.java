package com.elmedex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the launcher's tests share: the app's folders, made ROMs and the views on screen. */
final class LauncherTesting {
  static final int MIB = 1024 * 1024;

  private LauncherTesting() {
  }

  /** The app's folder in the phone's storage, where rom.gba and the game's log live. */
  static File folder() {
    return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
  }

  static File files() {
    return RuntimeEnvironment.getApplication().getFilesDir();
  }

  /** A file of the given size with a cartridge code at 172-175 and, if wanted, 0x96 at 178. */
  static File rom(File file, String code, int size, boolean header) throws IOException {
    byte[] bytes = new byte[size];
    System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, bytes, 172, 4);
    bytes[178] = (byte) (header ? 0x96 : 0);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
    }
    return file;
  }

  static File write(File file, String text) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  /** Runs the main looper until the condition holds, while the app's threads work. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int round = 0; round < 1000; round++) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(10);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Waits for the ROM jobs to end: the choose button is enabled only when none runs. */
  static void settle(Activity activity) throws InterruptedException {
    await(() -> view(activity, android.widget.Button.class, "ROM...").isEnabled());
  }

  /** The texts of the views the user can see, one a line. */
  static String shown(Activity activity) {
    StringBuilder out = new StringBuilder();
    for (TextView view : views(activity, TextView.class)) {
      if (view.isShown()) {
        out.append(view.getText()).append('\n');
      }
    }
    return out.toString();
  }

  /** The first view of the type whose text contains the given words. */
  static <T extends TextView> T view(Activity activity, Class<T> type, String words) {
    for (T view : views(activity, type)) {
      if (view.getText().toString().contains(words)) {
        return view;
      }
    }
    throw new AssertionError("no view with " + words);
  }

  static <T extends View> List<T> views(Activity activity, Class<T> type) {
    List<T> out = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, out);
    return out;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
    if (type.isInstance(view)) {
      out.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collect(((ViewGroup) view).getChildAt(index), type, out);
      }
    }
  }
}
