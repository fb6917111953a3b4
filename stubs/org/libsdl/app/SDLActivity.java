/*
 * Stand-in for SDL's Java activity (org.libsdl.app.SDLActivity). SDL and the native game are an
 * engine that is not part of this project: this plain Activity only runs the steps GameActivity
 * overrides, in SDL's order, and does no native work.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

public class SDLActivity extends Activity {
  /** SDL loads its libraries, then runs the game's main. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadLibraries();
    main();
  }

  /** The native libraries SDL would load, in order. */
  protected String[] getLibraries() {
    return new String[] {"SDL3", "main"};
  }

  /** SDL loads each library that getLibraries() names; none is loaded here. */
  public void loadLibraries() {
    getLibraries();
  }

  /** The game's main asks once for its window, as the native side does, and returns. */
  protected void main() {
    setOrientationBis(240, 160, false, "");
  }

  /** SDL's request for an orientation that suits the window. */
  public void setOrientationBis(int width, int height, boolean resizable, String hint) {
  }
}
