/*
 * Runs the SDL game while holding the screen orientation to the launcher's landscape choice, and
 * records startup stages around native library loading and the native main call. Each stage is
 * written with the process id, which the exit-history matching reads back. A failure in either
 * step records "startup_error" with the error text and is rethrown unchanged.
 */
package com.elmedex.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
    static final String EXTRA_LANDSCAPE="com.elmedex.android.GAME_LANDSCAPE";
    private volatile boolean landscape=true;

    @Override protected void onCreate(Bundle state) {
        // Orientation is requested before the SDL setup in super.onCreate; the extra defaults to
        // landscape.
        landscape=getIntent().getBooleanExtra(EXTRA_LANDSCAPE,true); applyOrientation(); super.onCreate(state);
    }
    /**
     * setIntent keeps getIntent consistent with the latest launch extras.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent);
        landscape=intent.getBooleanExtra(EXTRA_LANDSCAPE,true); applyOrientation();
    }
    /** Ignores SDL's requested orientation and reapplies the launcher's choice. */
    @Override public void setOrientationBis(int width, int height, boolean resizable, String hint) {
        // Calls with a width or height of 1 or less leave the orientation untouched.
        if (width > 1 && height > 1) applyOrientation();
    }
    private void applyOrientation() {
        int requested=landscape?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        // Requests only on a change, avoiding redundant orientation requests.
        if(getRequestedOrientation()!=requested)setRequestedOrientation(requested);
    }
    /** Maintain SDLActivity's complete ordered native-library list. */
    @Override protected String[] getLibraries() { return new String[]{"SDL3","main"}; }
    @Override public void loadLibraries(){
        // These stage names are among those DiagnosticReport treats as process stages for crash
        // attribution.
        DiagnosticReport.stage(getFilesDir(),"loading_libraries","pid="+android.os.Process.myPid());
        try{super.loadLibraries();DiagnosticReport.stage(getFilesDir(),"libraries_loaded","pid="+android.os.Process.myPid());}
        catch(RuntimeException|Error error){DiagnosticReport.stage(getFilesDir(),"startup_error","pid="+android.os.Process.myPid()+"\n"+error.toString());throw error;}
    }
    @Override protected void main(){
        DiagnosticReport.stage(getFilesDir(),"native_enter","pid="+android.os.Process.myPid());
        try{super.main();DiagnosticReport.stage(getFilesDir(),"native_return","pid="+android.os.Process.myPid());}
        catch(RuntimeException|Error error){DiagnosticReport.stage(getFilesDir(),"startup_error","pid="+android.os.Process.myPid()+"\n"+error.toString());throw error;}
    }
}
