/*
 * Launcher activity that builds its four-tab interface in code, finds or imports a cartridge image
 * into the app's private storage, and starts the game with settings written to a small env file.
 * Every ROM action goes through job(), which bumps the busy counter on the UI thread, runs the
 * work on a single background thread and calls show() again when the work ends. The shared state
 * lives in the activity preferences: rom_kind, rom_size and rom_time record the last accepted
 * copy, and remembered() checks them against rom.gba. Lifecycle callbacks save settings, search
 * for a ROM, and capture, upload and show crash reports.
 */
package com.elmedex.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.system.Os;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Launcher: choose the ROM, choose how to see the game, keep the options, and
 * press the button that launches it.
 */
public class MainActivity extends Activity {
  private static final String TAG = "ElmeDex";
  /**
   * Request code given to startActivityForResult in pick() and matched again in onActivityResult.
   */
  private static final int PICK_ROM = 1;
  /**
   * The kind values are ordered so callers can compare with >=: NOT_A_ROM 0, OTHER_GAME 1,
   * OTHER_VERSION 2, MODIFIED 3, VERIFIED 4.
   */
  private static final int MODIFIED = 3;
  /**
   * Compared with header bytes 172 to 175; its first three characters alone are enough to classify
   * a file as OTHER_VERSION.
   */
  private static final String CODE = "AU2P";
  /**
   * Lowercase hex digest compared with the hex string built in examine(); only an exact match
   * together with CODE gives VERIFIED.
   */
  private static final String SHA1 = "aa1288be9257337abdfe3034898cf6c7aa778fbc";
  /**
   * Both bounds are inclusive: a stream of exactly 1 MiB or exactly 16 MiB passes, and one byte
   * more than 16 MiB is rejected.
   */
  private static final long SMALLEST = 1024 * 1024;        // 1 MiB
  private static final long LARGEST = 16 * 1024 * 1024;    // 16 MiB
  private static final int NOT_A_ROM = 0;
  private static final int OTHER_GAME = 1;
  private static final int OTHER_VERSION = 2;
  private static final int VERIFIED = 4;

  /**
   * Set once in onCreate from the default locale; text() uses it to choose between the two
   * strings.
   */
  private boolean spanish;
  /**
   * Written by say(), usually on the worker thread, and displayed in romNote by the next show() on
   * the UI thread.
   */
  private String note;
  private boolean noteIsError;
  /**
   * Number of jobs queued or running; only job() changes it, always on the UI thread. While it is
   * above zero, the choose and play buttons are disabled and look() returns early.
   */
  private int busy;
  /**
   * Cleared in onDestroy so job callbacks and the permission request do not update an activity
   * that is gone.
   */
  private boolean alive;

  // The views whose text changes when the state does are the fields that are
  // refreshed; the rest are built once and forgotten.
  private Button choose;
  private Button play;
  private TextView gameLanguage;
  private TextView romStatus;
  private TextView romNote;
  private TextView romHelp;
  private TextView playHint;
  private TextView gameNote;
  private RadioButton classic;
  private RadioButton enhanced;
  private EditText border;
  private CheckBox landscape;
  private CheckBox customServer;
  private EditText server;
  private CheckBox directRoom;
  private EditText room;
  /**
   * Created lazily on the first tap of the update button, so every lifecycle forward checks for
   * null.
   */
  private AppUpdate appUpdate;
  private CrashUpload crashUpload;
  private LauncherTheme theme;

  // Copying stays off the main thread: SharedPreferences.commit writes the disk
  // synchronously, and follows the choice with a `sync` when it is the ROM.
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  private String text(String english, String spanishText) {
    return spanish ? spanishText : english;
  }

  /**
   * The private, per-app folder in the phone's own storage, where the ROM and
   * the saves are kept.
   */
  private File folder() {
    // May return null when shared storage is not mounted; every caller checks for null before
    // building paths.
    return getExternalFilesDir(null);
  }

  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    alive = true;
    // Only the language code "es" selects Spanish; every other locale gets English.
    spanish = Locale.getDefault().getLanguage().equals("es");
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    crashUpload = new CrashUpload(getFilesDir());
    // Uses the same key and the same default (true) as the checkbox, so the uploader starts in the
    // state the user last chose.
    crashUpload.setEnabled(prefs.getBoolean("automatic_reports", true));
    theme = new LauncherTheme(this);

    int pad = theme.dp(12);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(pad, pad, pad, pad);
    content.setFocusableInTouchMode(true);

    // Pages and tabs are paired by index; only page 0 starts visible and only tab 0 starts
    // highlighted.
    LinearLayout[] pages = new LinearLayout[4];
    Button[] tabs = new Button[4];
    LinearLayout nav = new LinearLayout(this);
    nav.setGravity(Gravity.CENTER);
    nav.setPadding(pad / 2, pad, pad / 2, 0);
    String[] labels = {
        text("Home", "Inicio"),
        text("Video", "Vídeo"),
        text("Online", "En línea"),
        text("Settings", "Ajustes")
    };
    for (int index = 0; index < pages.length; index++) {
      // Copied into a final local so each click listener remembers its own page.
      final int page = index;
      LinearLayout panel = new LinearLayout(this);
      panel.setOrientation(LinearLayout.VERTICAL);
      panel.setPadding(pad, pad, pad, pad);
      panel.setBackground(theme.panel());
      panel.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
      pages[index] = panel;
      content.addView(panel);
      Button tab = new Button(this);
      tab.setText(labels[index]);
      tabs[index] = tab;
      theme.tab(tab, index, index == 0);
      LinearLayout.LayoutParams layout =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      layout.setMargins(pad / 4, 0, pad / 4, 0);
      nav.addView(tab, layout);
      // Every tab click walks all four pages, showing only the chosen one, and restyles every tab
      // with its selected state.
      tab.setOnClickListener(current -> {
        for (int target = 0; target < pages.length; target++) {
          pages[target].setVisibility(target == page ? View.VISIBLE : View.GONE);
          theme.tab(tabs[target], target, target == page);
        }
      });
    }
    LinearLayout home = pages[0];
    LinearLayout video = pages[1];
    LinearLayout online = pages[2];
    LinearLayout settings = pages[3];

    home.addView(theme.hero("ElmeDex", "Shining Soul II"));

    // Home shows the game language and the state of the ROM.
    gameLanguage = label("");
    home.addView(gameLanguage);

    romStatus = label("");
    home.addView(romStatus);
    romNote = label("");                 // explains the last refusal or problem
    home.addView(romNote);
    romHelp = label("");                 // very visible where to put the file by hand
    home.addView(romHelp);
    choose = new Button(this);
    choose.setOnClickListener(view -> pick());
    theme.button(choose, false);
    home.addView(choose);

    video.addView(label(text("Display mode", "Modo de imagen")));
    RadioGroup group = new RadioGroup(this);
    classic = new RadioButton(this);
    classic.setText(text(
        "Classic: the console's picture at a whole scale, inside a border",
        "Clásico: la imagen de la consola a escala entera, dentro de un borde"));
    theme.choice(classic);
    enhanced = new RadioButton(this);
    enhanced.setText(text(
        "Enhanced: the picture adapts to the screen and shows more of the map",
        "Mejorado: la imagen se adapta a la pantalla y muestra más mapa"));
    theme.choice(enhanced);
    // Generated ids are needed because RadioGroup.check addresses its buttons by id.
    classic.setId(View.generateViewId());
    enhanced.setId(View.generateViewId());
    group.addView(classic);
    group.addView(enhanced);
    // Default: Enhanced.
    boolean wantsClassic = prefs.getString("mode", "enhanced").equals("classic");
    group.check((wantsClassic ? classic : enhanced).getId());
    // show() runs on every change because the play button depends on a mode being chosen.
    group.setOnCheckedChangeListener((rail, id) -> show());
    video.addView(group);

    // Kept as raw text; start() only trims it before writing SS_BORDER, and the 0–64 range is not
    // enforced here.
    border = field(text("Classic border thickness (0–64)", "Grosor del borde clásico (0–64)"),
        prefs.getString("border", "16"), true, video);

    landscape = new CheckBox(this);
    landscape.setText(text("Play in landscape", "Jugar en horizontal"));
    theme.choice(landscape);
    landscape.setChecked(prefs.getBoolean("game_landscape", true));
    video.addView(landscape);
    video.addView(label(text(
        "Turn off to follow your device's rotation setting.",
        "Desactívalo para respetar el ajuste de rotación del dispositivo.")));

    online.addView(label(text(
        "ElmeDex Server is the default. Create or join from Multiplayer in the game.",
        "Servidor ElmeDex es el predeterminado. Crea o únete a una sala desde Multijugador en el juego.")));
    // The same literal is used in start() as the relay when "Connect by IP" is off.
    String defaultServer = "203.0.113.10:47900";
    String savedServer = prefs.getString("server", defaultServer);
    customServer = new CheckBox(this);
    customServer.setText(text("Connect by IP", "Conectar por IP"));
    theme.choice(customServer);
    // With no saved custom_server flag, the box starts checked only when the saved server is
    // non-empty and differs from the default.
    customServer.setChecked(prefs.getBoolean("custom_server",
        !savedServer.isEmpty() && !savedServer.equals(defaultServer)));
    online.addView(customServer);
    // The default address is shown as an empty field, so saving it back stores "" rather than the
    // default.
    server = field(text("Relay address (IP or hostname)", "Dirección del servidor (IP o nombre)"),
        savedServer.equals(defaultServer) ? "" : savedServer, false, online);
    // The field is editable only while its checkbox is ticked; the listener below keeps the two in
    // step.
    server.setEnabled(customServer.isChecked());
    customServer.setOnCheckedChangeListener((button, checked) -> server.setEnabled(checked));
    directRoom = new CheckBox(this);
    directRoom.setText(text("Use a room from the launcher", "Usar una sala desde el launcher"));
    theme.choice(directRoom);
    directRoom.setChecked(prefs.getBoolean("direct_room", false));
    online.addView(directRoom);
    room = field(text("Room", "Sala"), prefs.getString("room", ""), false, online);
    room.setEnabled(directRoom.isChecked());
    directRoom.setOnCheckedChangeListener((button, checked) -> room.setEnabled(checked));

    CheckBox autoCrash = new CheckBox(this);
    autoCrash.setText(text("Automatic crash reports", "Informes automáticos de errores"));
    theme.choice(autoCrash);
    autoCrash.setChecked(prefs.getBoolean("automatic_reports", true));
    autoCrash.setOnCheckedChangeListener((button, checked) -> {
      // commit writes synchronously, so the choice is on disk before the capture and upload that
      // follow.
      prefs.edit().putBoolean("automatic_reports", checked).commit();
      crashUpload.setEnabled(checked);
      // Turning reports on immediately queues any pending failure and tries one upload.
      if (checked) {
        captureCrashReport();
        uploadPendingReport();
      }
    });
    settings.addView(autoCrash);
    settings.addView(label(text(
        "On return, send device/version and a short error log to ElmeDex's HTTPS service, without ROMs, saves or room/address/path details. Turning this off deletes pending reports.",
        "Al volver, envía dispositivo/versión y un registro breve al servicio HTTPS de ElmeDex, sin ROM, partidas ni detalles de sala/dirección/ruta. Desactivarlo borra los informes pendientes.")));
    // Shown only when no endpoint string resource exists or it is blank, in which case
    // uploadPendingReport never sends anything.
    if (reportEndpoint().isEmpty()) {
      settings.addView(label(text(
          "Reports stay on this device until the HTTPS report service is configured.",
          "Los informes quedan en este dispositivo hasta configurar el servicio HTTPS.")));
    }

    // PLAY stays reachable whichever tab is open; the rest scrolls.
    LinearLayout footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setPadding(pad, pad / 2, pad, pad / 2);
    play = new Button(this);
    play.setText(text("PLAY", "JUGAR"));
    play.setTextSize(20);
    play.setOnClickListener(view -> start());
    theme.button(play, true);
    footer.addView(play);
    playHint = label("");               // beside the prominent button, see why it is disabled
    footer.addView(playHint);
    gameNote = label("");
    gameNote.setTextColor(Color.rgb(242, 115, 102));
    set(gameNote, "");
    footer.addView(gameNote);

    Button shareReport = new Button(this);
    shareReport.setText(text("Share report...", "Compartir informe..."));
    shareReport.setOnClickListener(view -> shareReport());
    theme.button(shareReport, false);
    settings.addView(shareReport);

    Button checkUpdates = new Button(this);
    checkUpdates.setText(text("Check for updates", "Buscar actualizaciones"));
    // One AppUpdate is built on the first tap, is given this button, and is reused afterwards.
    checkUpdates.setOnClickListener(view -> {
      if (appUpdate == null) {
        appUpdate = new AppUpdate(this, checkUpdates, spanish);
      }
      appUpdate.check();
    });
    theme.button(checkUpdates, false);
    settings.addView(checkUpdates);

    ScrollView scroll = new ScrollView(this);
    scroll.addView(content);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackground(theme.background());
    root.setFitsSystemWindows(true);
    root.addView(nav);
    // Height 0 with weight 1 lets the scroll area take the space between the tab bar and the
    // footer, so PLAY never scrolls away.
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(footer, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(root);
    // The first show() runs before onResume's look(), so the screen is filled even before any
    // search.
    show();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (appUpdate != null) {
      appUpdate.resume();
    }
    // look() does nothing when a job is running or the stored copy still matches its recorded size
    // and time.
    look(true);                          // a file may have been copied while away
    // Exit info is captured before a crash report is queued, the queued report is then uploaded,
    // and finally the last failure is shown.
    AndroidExitInfo.capture(this, folder());
    captureCrashReport();
    uploadPendingReport();
    showGameLog();
  }

  @Override
  protected void onPause() {
    if (appUpdate != null) {
      appUpdate.pause();
    }
    super.onPause();
    // saveSettings uses apply, so the write is not held up by the pause.
    saveSettings();                      // survive being killed at any moment
  }

  @Override
  protected void onDestroy() {
    // A job still on the worker finishes, but its UI callback sees alive == false and skips
    // show().
    alive = false;
    if (appUpdate != null) {
      appUpdate.close();
    }
    // shutdown lets the task already running finish and accepts no new work.
    worker.shutdown();
    super.onDestroy();
  }

  /**
   * The padding is in raw pixels, not converted through theme.dp.
   */
  private TextView label(String caption) {
    TextView view = new TextView(this);
    view.setText(caption);
    theme.label(view);
    view.setPadding(0, 12, 0, 12);
    return view;
  }

  /**
   * Adds the caption label and then the input to the parent, and returns the input so the caller
   * can read it later.
   */
  private EditText field(String caption, String value, boolean numeric,
      LinearLayout parent) {
    parent.addView(label(caption));
    EditText input = new EditText(this);
    input.setText(value);
    input.setSingleLine(true);
    input.setTextColor(Color.WHITE);
    // Text starts at the leading edge of the field.
    input.setGravity(Gravity.START);
    input.setInputType(numeric
        ? InputType.TYPE_CLASS_NUMBER
        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    theme.field(input);
    parent.addView(input);
    return input;
  }

  /**
   * An empty value hides the view with GONE, so unused messages take no space in the layout.
   */
  private static void set(TextView view, String value) {
    view.setText(value);
    view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /** Whether rom.gba is still the copy that remember() recorded. */
  private boolean remembered() {
    File folder = folder();
    if (folder == null) {
      return false;
    }
    File copy = new File(folder, "rom.gba");
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    return prefs.getInt("rom_kind", NOT_A_ROM) >= OTHER_VERSION
        && copy.isFile() && copy.length() == prefs.getLong("rom_size", -1)
        && copy.lastModified() == prefs.getLong("rom_time", -1);
  }

  /** A folder's path relative to the storage root, as a file manager shows it. */
  private String shown(File folder) {
    String path = folder.getAbsolutePath();
    String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
    // Strips the storage root and the following slash, so "<root>/Android/media/x" becomes
    // "Android/media/x"; a path outside the root is returned whole.
    return path.startsWith(storage + "/") ? path.substring(storage.length() + 1) : path;
  }

  /**
   * Rebuilds every state-dependent text and enabled flag from the preferences, the storage folder
   * and busy; it is called after each job and each mode change.
   */
  private void show() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    File folder = folder();
    boolean ready = remembered();
    boolean chosen = classic.isChecked() || enhanced.isChecked();

    int kind = prefs.getInt("rom_kind", NOT_A_ROM);
    // Reads elmedex-language.txt first and falls back to the .bak file only when the first gives
    // no name.
    String language = folder == null ? "" : gameLanguageName(
        new File(folder, "elmedex-language.txt"));
    if (language.isEmpty() && folder != null) {
      language = gameLanguageName(new File(folder, "elmedex-language.txt.bak"));
    }
    gameLanguage.setText(text("Game language", "Idioma del juego") + " "
        + (language.isEmpty() ? text("(to be chosen)", "(por escoger)") : language));
    // Branch order matters: missing storage, then a job in progress, then no valid copy, and only
    // then the recorded kind.
    if (folder == null) {
      romStatus.setText(text(
          "The phone's storage is not available right now. The app keeps the ROM and the saves there.",
          "El almacenamiento del teléfono no está disponible ahora. La app guarda allí la ROM y las partidas."));
      romStatus.setTextColor(Color.rgb(242, 115, 102));
    } else if (busy > 0) {
      romStatus.setText(text("Copying and checking the ROM...", "Copiando y comprobando la ROM..."));
      romStatus.setTextColor(Color.rgb(232, 190, 96));
    } else if (!ready) {
      romStatus.setText(text("No ROM yet.", "Aún no hay ROM."));
      romStatus.setTextColor(Color.rgb(242, 115, 102));
    } else if (kind == VERIFIED) {
      romStatus.setText(text(
          "ROM ready: Shining Soul II (Europe), verified.",
          "ROM lista: Shining Soul II (Europa), verificada."));
      romStatus.setTextColor(Color.rgb(115, 217, 128));
    } else if (kind == MODIFIED) {
      romStatus.setText(text(
          "ROM stored: it is the European cartridge (AU2P), but its contents differ from the verified dump (SHA-1). The game may not work.",
          "ROM guardada: es el cartucho europeo (AU2P), pero su contenido difiere del volcado verificado (SHA-1). Puede que el juego no funcione."));
      romStatus.setTextColor(Color.rgb(232, 190, 96));
    } else {
      String code = prefs.getString("rom_code", "?");
      romStatus.setText(text(
          "ROM stored, but it is not the supported version: its game code is " + code
              + " and this port is made for Shining Soul II (Europe), code "
              + CODE + ". The game will probably not work.",
          "ROM guardada, pero no es la versión compatible: su código de juego es " + code
              + " y este port está hecho para Shining Soul II (Europa), código "
              + CODE + ". Lo más probable es que el juego no funcione."));
      romStatus.setTextColor(Color.rgb(242, 115, 102));
    }
    set(romNote, note == null ? "" : note);  // the message of the last ROM action
    romNote.setTextColor(noteIsError ? Color.rgb(242, 115, 102) : Color.rgb(200, 206, 220));

    // The manual-copy help appears only when storage exists, no valid copy is recorded and nothing
    // is running.
    if (folder != null && !ready && busy <= 0) {
      StringBuilder paths = new StringBuilder();
      for (File path : ownFolders()) {
        paths.append("\n    ").append(shown(path));
      }
      // Up to Android 10 the Download folder is searched too; later versions
      // need the picker for a file placed there.
      boolean old = Build.VERSION.SDK_INT <= 29;
      if (old) {
        paths.append("\n    ").append(shown(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));
      }

      set(romHelp, text(
          "Two ways to add your .gba file:\n"
              + "1. Press \"Choose ROM...\" and pick it, for example in Download.\n"
              + "2. Or copy it into one of these folders of the phone's storage (with a file manager, or from a PC over USB) and come back to this screen; it is found by itself:"
              + paths + "\n"
              + (old ? ""
              : "On this version of Android an app cannot look into Download by itself: for a file that is there, use the button.\n")
              + "The file is copied into the app once; afterwards you can delete yours.",
          "Dos formas de añadir tu archivo .gba:\n"
              + "1. Pulsa \"Elegir ROM...\" y selecciónalo, por ejemplo en Descargas (Download).\n"
              + "2. O cópialo a una de estas carpetas del almacenamiento del teléfono (con un gestor de archivos, o desde un PC por USB) y vuelve a esta pantalla; se detecta solo:"
              + paths + "\n"
              + (old ? ""
              : "En esta versión de Android una app no puede mirar en Descargas por su cuenta: para un archivo que esté allí, usa el botón.\n")
              + "El archivo se copia a la app una sola vez; después puedes borrar el tuyo."));
    } else {
      set(romHelp, "");
    }
    choose.setText(text(ready ? "Change ROM..." : "Choose ROM...",
        ready ? "Cambiar ROM..." : "Elegir ROM..."));
    // Picking is blocked during a job, because a second import would be queued behind the first
    // and would overwrite its result.
    choose.setEnabled(folder != null && busy == 0);
    // PLAY needs a valid copy, a chosen mode and no running job.
    play.setEnabled(ready && chosen && busy == 0);
    set(playHint, play.isEnabled() || busy > 0 ? ""
        : !ready
        ? text("To play, add your ROM first (above).", "Para jugar, añade primero tu ROM (arriba).")
        : text("To play, choose above how you want to see the game: Classic or Enhanced.",
            "Para jugar, elige arriba cómo quieres ver el juego: Clásico o Mejorado."));
  }

  /**
   * Reads a two-letter language code, optionally followed by one line break,
   * and names its language; anything else gives "".
   */
  private static String gameLanguageName(File file) {
    try (InputStream in = new java.io.FileInputStream(file)) {
      // A short file makes read() return -1, which becomes a char that matches no case, so the
      // switch falls to "".
      String code = "" + (char) in.read() + (char) in.read();
      int next = in.read();
      if (next == '\r') {
        if (in.read() != '\n') return "";
        next = in.read();
      } else if (next == '\n') {
        next = in.read();
      }
      // Any byte after the optional line break rejects the whole file.
      if (next != -1) return "";
      switch (code) {
        case "en": return "English";
        case "fr": return "Français";
        case "de": return "Deutsch";
        case "it": return "Italiano";
        case "es": return "Español";
        default: return "";
      }
    } catch (IOException ignored) {
      return "";
    }
  }

  // ------------------------------------------------------------------
  // Finding the ROM: copy it into the app once, recognise it by its code.
  // ------------------------------------------------------------------

  private void job(Runnable work) {
    busy++;
    show();
    worker.execute(() -> {
      try {
        work.run();
      } catch (Throwable error) {
        android.util.Log.w(TAG, "ROM job failed", error);
      }
      // busy is decremented on the UI thread only, which keeps the counter and show() on one
      // thread.
      runOnUiThread(() -> {
        busy--;
        // The activity may have been destroyed meanwhile (turning the screen).
        if (alive) {
          show();
        }
      });
    });
  }

  /**
   * Only records the message; it becomes visible at the next show(), which job() calls when the
   * work ends. The log always gets the English text.
   */
  private void say(String english, String spanishText, boolean error) {
    note = text(english, spanishText);
    noteIsError = error;
    android.util.Log.i(TAG, "ROM: " + english);
  }

  /** What examining a file found: its kind, size and game code. */
  private static final class Rom {
    int kind;
    long size;
    String code = "";
  }

  /** Stream a candidate once: the ROM can be several megabytes. */
  private static Rom examine(InputStream in, OutputStream copy) throws Exception {
    java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
    byte[] buffer = new byte[64 * 1024];
    byte[] header = new byte[192];
    Rom rom = new Rom();
    int length;
    while ((length = in.read(buffer)) != -1) {
      // The header can span several reads. For example, a first read of 100 bytes fills positions
      // 0–99, and the next read copies min(length, 92) bytes starting at 100.
      if (rom.size < header.length) {
        System.arraycopy(buffer, 0, header, (int) rom.size,
            (int) Math.min(length, header.length - rom.size));
      }
      rom.size += length;
      // Stops as soon as the total passes LARGEST. The result keeps NOT_A_ROM and an empty code,
      // with a size above LARGEST, so refuse() reports "too large".
      if (rom.size > LARGEST) {
        return rom;
      }
      sha1.update(buffer, 0, length);
      if (copy != null) {
        copy.write(buffer, 0, length);
      }
    }
    // code() returns null for a missing marker byte; a stream shorter than 192 bytes leaves zeros
    // in the header, and then the marker check fails.
    rom.code = code(header);
    // Too small or headerless streams come back as NOT_A_ROM with an empty code, and the digest is
    // never computed.
    if (rom.size < SMALLEST || rom.code == null) {
      rom.code = "";
      return rom;
    }
    StringBuilder hex = new StringBuilder();
    for (byte digit : sha1.digest()) {
      hex.append(String.format("%02x", digit));
    }
    // CODE with the expected digest gives VERIFIED, and CODE with any other digest gives MODIFIED.
    // A code such as "AU2X" shares the first three letters and gives OTHER_VERSION; anything else
    // gives OTHER_GAME.
    rom.kind = rom.code.equals(CODE)
        ? (hex.toString().equals(SHA1) ? VERIFIED : MODIFIED)
        : rom.code.startsWith(CODE.substring(0, 3))
        ? OTHER_VERSION
        : OTHER_GAME;
    return rom;
  }

  /**
   * Requires byte 178 to equal 0x96, then reads bytes 172–175 as the code, replacing any
   * non-printable byte with '?'.
   */
  private static String code(byte[] header) {
    StringBuilder code = new StringBuilder();
    if (header.length < 192 || (header[178] & 0xff) != 0x96) {
      return null;
    }
    for (int index = 172; index < 176; index++) {
      code.append(header[index] >= 32 && header[index] < 127 ? (char) header[index] : '?');
    }
    return code.toString();
  }

  /** Copy first under another name, then replace the ROM that already works. */
  private Rom store(InputStream source, boolean supported) throws Exception {
    File temporary = null;
    try (InputStream in = source) {
      File folder = folder();
      if (folder == null) {
        throw new IOException("Game storage unavailable");
      }
      File target = new File(folder, "rom.gba");
      // The temporary file sits in the same folder as the target, so the rename below stays within
      // one filesystem.
      temporary = File.createTempFile("rom-", ".part", folder);
      Rom rom;
      try (FileOutputStream out = new FileOutputStream(temporary)) {
        rom = examine(in, out);
        // The data is forced to disk before the rename, so rom.gba is never replaced by a file
        // whose bytes are still only in cache.
        if (rom.kind >= (supported ? MODIFIED : OTHER_VERSION)) {
          out.getFD().sync();
        }
      }
      // A refused file returns its result without touching rom.gba; the finally block removes the
      // partial copy.
      if (rom.kind < (supported ? MODIFIED : OTHER_VERSION)) {
        return rom;
      }
      // Within one filesystem, rename replaces rom.gba in a single step, so a crash leaves either
      // the old file or the new one.
      Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
      // Recorded after the rename, so the stored length and time are those of the new rom.gba.
      remember(target, rom);
      return rom;
    } finally {
      // After a successful rename the temporary name no longer exists and delete just returns
      // false; after a refusal or an exception it removes the leftover .part file.
      if (temporary != null) {
        temporary.delete();
      }
    }
  }

  /** Refuse a file, but never without saying what to do instead. */
  private void refuse(String name, Rom rom) {
    // Computed before the message so it can say whether the earlier copy still stands.
    boolean kept = remembered();
    if (rom.kind == OTHER_GAME) {
      say("\"" + name + "\" is another game (code " + rom.code
              + "). This port needs your dump of Shining Soul II (Europe), code " + CODE + "." +
              (kept ? " The ROM you already had is kept." : ""),
          "\"" + name + "\" es otro juego (código " + rom.code
              + "). Este port necesita tu volcado de Shining Soul II (Europa), código " + CODE + "." +
              (kept ? " Se conserva la ROM que ya tenías." : ""),
          true);
    } else {
      // No cartridge code was read: the message names what actually failed.
      boolean tooSmall = rom.size < SMALLEST;
      boolean tooLarge = rom.size > LARGEST;
      say(
          "\"" + name + "\" is not a Game Boy Advance ROM ("
              + (tooSmall ? "it is too small"
              : tooLarge ? "it is too large" : "it has no cartridge header")
              + "). Choose the .gba file of your cartridge." + (kept ? " The ROM you already had is kept." : ""),
          "\"" + name + "\" no es una ROM de Game Boy Advance ("
              + (tooSmall ? "es demasiado pequeño"
              : tooLarge ? "es demasiado grande" : "no tiene cabecera de cartucho")
              + "). Elige el archivo .gba de tu cartucho."
              + (kept ? " Se conserva la ROM que ya tenías." : ""),
          true);
    }
  }

  /**
   * Stores the kind, code, length and modification time that remembered() later compares against
   * rom.gba.
   */
  private void remember(File copy, Rom rom) {
    getPreferences(MODE_PRIVATE).edit()
        .putInt("rom_kind", rom.kind).putString("rom_code", rom.code)
        .putLong("rom_size", copy.length()).putLong("rom_time", copy.lastModified())
        .commit();   // synchronous: with rom.gba already on disk this is the point
    android.util.Log.i(TAG, "ROM: stored " + copy + " (" + copy.length()
        + " bytes, code " + rom.code + ", "
        + (rom.kind == VERIFIED ? "verified"
        : rom.kind == MODIFIED ? "SHA-1 differs" : "another version") + ")");
  }

  // ------------------------------------------------------------------
  // Searching.
  // ------------------------------------------------------------------

  /** Removable/private app media, which remains readable without shared-storage access. */
  private List<File> ownFolders() {
    List<File> out = new ArrayList<>();
    try {
      for (File folder : getExternalMediaDirs()) {
        if (folder != null) out.add(folder);
      }
    } catch (Exception ignored) {
    }
    for (File folder : getExternalFilesDirs(null)) {
      if (folder != null) out.add(folder);
    }
    return out;
  }

  /** The app's own folders and their subfolders first, then the shared folders. */
  private List<File> places() {
    List<File> out = ownFolders();
    // Iterates over a snapshot because the loop adds subfolders to the same list.
    for (File volume : new ArrayList<>(out)) {
      File[] children = volume.listFiles(File::isDirectory);
      if (children != null) {
        for (File child : children) {
          out.add(child);
        }
      }
    }
    File own = folder();
    // The parent of the files folder is the app's own folder on shared storage.
    if (own != null && own.getParentFile() != null) {
      out.add(own.getParentFile());
    }
    try {
      File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      out.add(download);                 // the Download folder itself
      File[] folders = download.listFiles();
      // Only direct subfolders of Download are added; deeper levels are not searched.
      for (int index = 0; folders != null && index < folders.length; index++) {
        if (folders[index].isDirectory()) {
          out.add(folders[index]);       // a folder inside Download
        }
      }
      out.add(Environment.getExternalStorageDirectory());                        // the root
      out.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
    } catch (Exception ignored) {
      // Without shared storage on this device the private folders are all there is.
    }
    return out;
  }

  /** Is it the supported cartridge, without reading all of it. */
  private static boolean looksSupported(File candidate) {
    byte[] header = new byte[192];
    if (candidate.length() < SMALLEST || candidate.length() > LARGEST) {
      return false;
    }
    try (RandomAccessFile file = new RandomAccessFile(candidate, "r")) {
      // readFully fails on a file shorter than 192 bytes, but the size check above already rejects
      // those.
      file.readFully(header);
    } catch (Exception error) {
      return false;
    }
    return CODE.equals(code(header));
  }

  /**
   * True below API 23 or above API 29 without asking; between those it depends on the read-storage
   * permission being granted.
   */
  private boolean mayReadShared() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || Build.VERSION.SDK_INT > Build.VERSION_CODES.Q
        || checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Request code matched in onRequestPermissionsResult.
   */
  private static final int ASK_STORAGE = 2;

  /**
   * Look for a ROM already supplied: the copy in the app, the previous choice,
   * the previously found file, then the known folders.
   */
  private void look(boolean ask) {
    File folder = folder();
    // Skips the search when storage is missing, a job is already running, or the recorded copy
    // still matches.
    if (folder == null || busy > 0 || remembered()) {
      show();
      return;
    }
    job(() -> {
      File copy = new File(folder, "rom.gba");
      try {
        // A rom.gba that remembered() rejected, for example after the preferences were cleared, is
        // examined again and re-recorded if it is at least OTHER_VERSION.
        if (copy.isFile()) {
          Rom previous;
          try (InputStream in = new java.io.FileInputStream(copy)) {
            previous = examine(in, null);
          }
          if (previous.kind >= OTHER_VERSION) {
            remember(copy, previous);
            return;
          }
          // The refusal note is set, but the search goes on to the other sources.
          refuse("rom.gba", previous);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        String selected = prefs.getString("rom_uri", "");
        // restoreRom accepts other versions as well, just like a fresh pick.
        if (!selected.isEmpty() && restoreRom(android.net.Uri.parse(selected))) {
          return;
        }
        String previousCopy = prefs.getString("rom_source_file", "");
        if (!previousCopy.isEmpty()) {
          File source = new File(previousCopy);
          // Skipping rom.gba itself avoids copying the target onto its own temporary file.
          if (!source.equals(copy) && looksSupported(source)
              && store(new java.io.FileInputStream(source), true).kind >= MODIFIED) {
            return;
          }
        }
        for (File place : places()) {
          File[] children = place.listFiles();
          android.util.Log.i(TAG, "ROM: looking in " + place + (children == null
              ? " (not readable)" : " (" + children.length + " entries)"));
          for (int index = 0; children != null && index < children.length; index++) {
            File candidate = children[index];
            // The extension test ignores case, so "GAME.GBA" matches.
            if (candidate.isFile()
                && candidate.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".gba")
                && !candidate.equals(copy) && looksSupported(candidate)) {
              android.util.Log.i(TAG, "ROM: candidate " + candidate);
              if (store(new java.io.FileInputStream(candidate), true).kind >= MODIFIED) {
                // Passing null always clears rom_uri, so the folder file takes over from any
                // earlier picked document.
                forgetDocument(null);
                // The path is saved so the next look() tries this file before searching the
                // folders.
                prefs.edit().putString("rom_source_file",
                    candidate.getAbsolutePath()).apply();
                say("Found \"" + candidate.getName() + "\" in " + shown(place)
                        + " and copied it into the app. You can delete that file if you want.",
                    "Se encontró \"" + candidate.getName() + "\" en " + shown(place)
                        + " y se copió a la app. Puedes borrar ese archivo si quieres.",
                    false);
                return;
              }
            }
          }
        }
        android.util.Log.i(TAG, "ROM: none stored, none found"
            + (mayReadShared() ? ""
            : " (the shared storage was not looked at: no permission yet)"));
      } catch (Exception error) {
        android.util.Log.w(TAG, "ROM: the search failed", error);
      }
      // Nothing found and the phone would not let us see: ask for it once, to
      // widen the search to Download and the other public folders.
      if (ask && !mayReadShared() && !getPreferences(MODE_PRIVATE).getBoolean("asked_storage", false)) {
        getPreferences(MODE_PRIVATE).edit().putBoolean("asked_storage", true).apply();
        runOnUiThread(() -> {
          // This runs later on the UI thread, so the activity may be gone by then; the version
          // check guards requestPermissions, which needs API 23.
          if (alive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, ASK_STORAGE);
          }
        });
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Searches again with ask false, so a grant never leads to a second request.
    if (request == ASK_STORAGE && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      look(false);
    }
  }

  /**
   * Opens the system document picker with a persistable read grant. From API 26 it starts at the
   * last chosen document or at Download on the primary volume. If that fails it falls back to
   * ACTION_GET_CONTENT, and if that fails too it shows a note.
   */
  private void pick() {
    Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pick.addCategory(Intent.CATEGORY_OPENABLE);
    pick.setType("*/*");
    pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String selected = getPreferences(MODE_PRIVATE).getString("rom_uri", "");
      android.net.Uri initial = selected.isEmpty()
          ? android.provider.DocumentsContract.buildDocumentUri(
          "com.android.externalstorage.documents",
          "primary:" + Environment.DIRECTORY_DOWNLOADS)
          : android.net.Uri.parse(selected);
      pick.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, initial);
    }
    try {
      startActivityForResult(pick, PICK_ROM);
    } catch (Exception error) {
      android.util.Log.w(TAG, "no document picker", error);
      try {
        Intent any = new Intent(Intent.ACTION_GET_CONTENT);
        any.addCategory(Intent.CATEGORY_OPENABLE);
        any.setType("*/*");
        startActivityForResult(any, PICK_ROM);
      } catch (Exception none) {
        // Some phones come without a single file picker. Do not swallow the tap.
        say("This device has no file picker. Copy the .gba file into the app's folder instead.",
            "Este dispositivo no tiene selector de archivos. Copia el archivo .gba a la carpeta de la app.",
            true);
        // Not inside a job, so the note needs an explicit show().
        show();
      }
    }
  }

  /**
   * Uses DISPLAY_NAME from the provider, then the URI's last path segment, then "?"; query errors
   * are ignored.
   */
  private String nameOf(android.net.Uri uri) {
    String name = null;
    try (Cursor metadata = getContentResolver().query(
        uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (metadata != null && metadata.moveToFirst()) {
        name = metadata.getString(0);
      }
    } catch (Exception ignored) {
    }
    if (name == null) {
      name = uri.getLastPathSegment();
    }
    return name == null ? "?" : name;
  }

  /**
   * Uses supported false, so a chosen document of another version is still stored.
   */
  private Rom readDocument(android.net.Uri uri) throws Exception {
    InputStream source = getContentResolver().openInputStream(uri);
    if (source == null) {
      throw new IOException("Document provider returned no stream");
    }
    return store(source, false);
  }

  /**
   * Returns true only when the stored document could be read and was at least OTHER_VERSION; any
   * failure, including a revoked grant, gives false.
   */
  private boolean restoreRom(android.net.Uri uri) {
    try {
      if (readDocument(uri).kind >= OTHER_VERSION) {
        say("ROM restored from your previous selection.",
            "ROM recuperada de tu selección anterior.", false);
        return true;
      }
    } catch (Exception error) {
      android.util.Log.i(TAG, "Previously selected ROM is unavailable", error);
    }
    return false;
  }

  /** Forget the previously chosen document, unless it is the replacement itself. */
  private void forgetDocument(android.net.Uri except) {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    String selected = prefs.getString("rom_uri", "");
    if (except != null && selected.equals(except.toString())) {
      return;
    }
    prefs.edit().remove("rom_uri").apply();
    if (selected.isEmpty()) {
      return;
    }
    try {
      getContentResolver().releasePersistableUriPermission(
          android.net.Uri.parse(selected), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException ignored) {
      // The grant may already be gone; the local copy is what matters.
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == AppUpdate.INSTALL_PERMISSION) {
      if (appUpdate != null) {
        appUpdate.permissionResult();
      }
      return;
    }
    if (request != PICK_ROM || result != RESULT_OK
        || data == null || data.getData() == null || folder() == null) {
      return;
    }
    android.net.Uri uri = data.getData();
    // The flags are read on the UI thread and captured, because the job uses them later on the
    // worker.
    int flags = data.getFlags();
    job(() -> {
      String name = nameOf(uri);
      try {
        Rom rom = readDocument(uri);
        if (rom.kind >= OTHER_VERSION) {
          // Called before the new grant is taken, so a different earlier document is released and
          // the same document is kept.
          forgetDocument(uri);
          SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit()
              .remove("rom_source_file");
          // rom_uri is written only when the picker granted read access and taking the persistable
          // grant succeeded.
          if ((flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            try {
              getContentResolver().takePersistableUriPermission(
                  uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
              edit.putString("rom_uri", uri.toString());
            } catch (SecurityException ignored) {
              // Importing still succeeded; reselecting is enough if support differs.
            }
          }
          edit.apply();
          say("\"" + name + "\" was copied into the app.",
              "\"" + name + "\" se copió a la app.", false);
        } else {
          refuse(name, rom);
        }
      } catch (Exception error) {
        android.util.Log.w(TAG, "ROM: could not read " + uri, error);
        say("\"" + name + "\" could not be read or copied.",
            "No se pudo leer o copiar \"" + name + "\".", true);
      }
    });
  }

  // ------------------------------------------------------------------
  // Launch
  // ------------------------------------------------------------------

  /** Keep the launcher's choices in the preferences. */
  private void saveSettings() {
    SharedPreferences.Editor edit = getPreferences(MODE_PRIVATE).edit();
    if (classic.isChecked() || enhanced.isChecked()) {
      edit.putString("mode", classic.isChecked() ? "classic" : "enhanced");
    }
    edit.putString("border", border.getText().toString())
        .putBoolean("custom_server", customServer.isChecked())
        .putBoolean("direct_room", directRoom.isChecked())
        .putBoolean("game_landscape", landscape.isChecked())
        .putString("room", room.getText().toString())
        .putString("server", server.getText().toString())
        .apply();   // asynchronous: this runs while the screen is going away
  }

  /**
   * Without a valid copy of at least 1 MiB, the tap starts a search instead of the game.
   */
  private void start() {
    File folder = folder();
    if (folder == null || !remembered()
        || new File(folder, "rom.gba").length() < SMALLEST) {
      look(false);
      return;
    }
    saveSettings();
    // Hand the display mode and the network settings to the game.
    try (PrintWriter env = new PrintWriter(new File(folder, "elmedex.env"), "UTF-8")) {
      if (classic.isChecked()) {
        env.println("SS_MODE=classic");
        env.println("SS_BORDER=" + border.getText().toString().trim());
      }
      String relay = customServer.isChecked()
          ? server.getText().toString().trim() : "203.0.113.10:47900";
      if (relay.isEmpty()) {
        env.println("SS_NET_DEFERRED=0");
      } else {
        // A value without a colon, such as a bare hostname, gets ":47900" appended.
        if (!relay.contains(":")) {
          relay = relay + ":47900";
        }
        env.println("SS_NET=" + relay);
        String roomCode = room.getText().toString().trim();
        // A room is passed only when the box is ticked and the field is not blank; otherwise
        // SS_NET_DEFERRED=1 is written.
        if (directRoom.isChecked() && !roomCode.isEmpty()) {
          env.println("SS_NET_ROOM=" + roomCode);
        } else {
          // The room is chosen later, in the game.
          env.println("SS_NET_DEFERRED=1");
        }
      }
    } catch (Exception ignored) {
      // A missing file does not block the launch.
    }
    // Read before capture and beforePlay run, so the launch_requested stage is recorded only when
    // no game process was found.
    boolean alreadyRunning = AndroidExitInfo.gamePid(this) > 0;
    AndroidExitInfo.capture(this, folder);
    captureCrashReport();
    AndroidExitInfo.beforePlay(this, folder);
    if (!alreadyRunning) {
      DiagnosticReport.stage(getFilesDir(), "launch_requested", "");
    }
    set(gameNote, "");
    android.util.Log.i(TAG, "starting the game with " + new File(folder, "rom.gba"));
    try {
      startActivity(new Intent(this, GameActivity.class)
          .putExtra(GameActivity.EXTRA_LANDSCAPE, landscape.isChecked()));
    } catch (RuntimeException error) {
      // Record the failure so that it is shown and reported.
      DiagnosticReport.stage(getFilesDir(), "startup_error", error.toString());
      showGameLog();
    }
  }

  /**
   * The version name falls back to "unknown" when the package lookup fails.
   */
  private String reportDevice() {
    String version = "unknown";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
    }
    return "App: " + getPackageName() + " " + version
        + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
        + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
        + "\nABIs: " + TextUtils.join(", ", Build.SUPPORTED_ABIS);
  }

  /** The report endpoint from the string resources; empty means local-only reports. */
  private String reportEndpoint() {
    int id = getResources().getIdentifier(
        "crash_report_endpoint", "string", getPackageName());
    return id == 0 ? "" : getString(id).trim();
  }

  /**
   * Does nothing when reports are off or AndroidExitInfo.gameAbsent is false. Otherwise it queues
   * a report built from the current state, if shouldQueue accepts the log tail, the status tail
   * and the log's modification time.
   */
  private void captureCrashReport() {
    if (!getPreferences(MODE_PRIVATE).getBoolean("automatic_reports", true)
        || !AndroidExitInfo.gameAbsent(this)) {
      return;
    }
    File folder = folder();
    File log = folder == null ? null : new File(folder, "elmedex.log");
    String status = DiagnosticReport.tail(
        DiagnosticReport.statusFile(getFilesDir()), DiagnosticReport.STATUS_BYTES);
    if (DiagnosticReport.shouldQueue(
        DiagnosticReport.tail(log, DiagnosticReport.LOG_BYTES), status,
        log == null ? 0L : log.lastModified())) {
      crashUpload.capture(DiagnosticReport.createCurrent(
          reportDevice(), getFilesDir(), folder));
    }
  }

  /** Uploads run on their own thread, at most one attempt at a time. */
  private static final ExecutorService REPORT_WORKER = Executors.newSingleThreadExecutor();
  private static final AtomicBoolean REPORT_SCHEDULED = new AtomicBoolean();

  private void uploadPendingReport() {
    String endpoint = reportEndpoint();
    if (endpoint.isEmpty()
        || !getPreferences(MODE_PRIVATE).getBoolean("automatic_reports", true)
        || !REPORT_SCHEDULED.compareAndSet(false, true)) {
      return;
    }
    // The uploader is copied into a local so the task keeps using this instance.
    CrashUpload outbox = crashUpload;
    REPORT_WORKER.execute(() -> {
      try {
        outbox.uploadOne(endpoint, CrashUpload::post);
      } finally {
        // Reset in finally, so a failed upload does not block later attempts.
        REPORT_SCHEDULED.set(false);
      }
    });
  }

  /**
   * Captures exit info and queues a crash report first, so the shared text includes the latest
   * failure. If no app can take the chooser, a note is shown instead.
   */
  private void shareReport() {
    AndroidExitInfo.capture(this, folder());
    captureCrashReport();
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_SUBJECT, "ElmeDex report");
    send.putExtra(Intent.EXTRA_TEXT,
        DiagnosticReport.create(reportDevice(), getFilesDir(), folder()));
    try {
      startActivity(Intent.createChooser(send, text("Share report", "Compartir informe")));
    } catch (RuntimeException e) {
      set(gameNote,
          text("No app is available to share the report.", "No hay una app para compartir el informe."));
    }
  }

  /** Show the failure the last run left in the logs, if there is one. */
  private void showGameLog() {
    File folder = folder();
    String status = DiagnosticReport.tail(
        DiagnosticReport.statusFile(getFilesDir()), DiagnosticReport.STATUS_BYTES);
    File log = folder == null ? null : new File(folder, "elmedex.log");
    String line = DiagnosticReport.failure(
        DiagnosticReport.tail(log, DiagnosticReport.LOG_BYTES), status,
        log == null ? 0L : log.lastModified());
    if (!line.isEmpty()) {
      set(gameNote, text(
          "The game stopped with an error:\n", "El juego se detuvo con un error:\n")
          + line + text("\nUse Share report to see the diagnostic details.",
          "\nUsa Compartir informe para ver los detalles."));
      android.util.Log.w(TAG, "game failure: " + line);
    } else {
      set(gameNote, "");
    }
  }
}
