/*
 * Builds the launcher's look entirely in code: every background is a Surface drawable (vertical
 * gradient, a tiled noise bitmap and an optional 1dp rounded border), and tab icons are Glyph
 * drawables drawn on an 18-unit grid. The constructor generates the shared grain bitmap once, and
 * every Surface created later tiles it, so one instance can style many views. Callers pass
 * existing widgets to the styling methods, which replace backgrounds, colours, sizes and padding
 * in place; hero instead builds and returns a new header row.
 */
package com.elmedex.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/** Code-drawn renderer for the launcher screens. */
final class LauncherTheme {
  /**
   * Icon kinds understood by Glyph; any other value draws an empty icon.
   */
  static final int PLAY = 0, VIDEO = 1, ONLINE = 2, SETTINGS = 3;

  static final int BRASS = 0xffcaa564;
  static final int INK = 0xff0c1816;
  static final int CREAM = 0xfff5ebd3;
  static final int MUTED = 0xffaebcb0;
  private static final int BORDER = 0xff596448;
  private static final int FOCUS = 0xffedc57c;
  private static final int DISABLED = 0xff92a39a;
  private static final int TEAL_TOP = 0xff25453b;
  private static final int TEAL_BOTTOM = 0xff122a25;
  private static final Typeface TITLE = Typeface.create("serif", Typeface.BOLD);

  private final Context context;
  private final Bitmap grain;

  LauncherTheme(Context context) {
    this.context = context;
    // Deterministic noise texture laid over every surface.
    int[] pixels = new int[64 * 64];
    // Fixed seed, so the grain is identical on every run and every surface.
    int state = 0x352bf741;
    for (int index = 0; index < pixels.length; index++) {
      // Linear congruential step; the top four bits become a 0..15 value.
      state = state * 1664525 + 1013904223;
      int alpha = state >>> 28;
      // Values 0..7 give black at alpha 0..7 and values 8..15 give white at alpha 0..7, so each
      // pixel faintly darkens or lightens; for example 11 becomes white at alpha 3.
      pixels[index] = alpha < 8 ? alpha << 24 : (((alpha - 8) << 24) | 0xffffff);
    }
    grain = Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888);
  }

  int dp(float value) {
    // Converts density-independent units to rounded pixels; for example 9 at density 2.0 gives 18.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  Drawable background() {
    // Stroke 0 means Surface skips the border and radius 0 gives square corners.
    return surface(0xff1a302b, INK, 0, 0);
  }

  Drawable panel() {
    return surface(0xff213830, 0xff142822, BORDER, 14);
  }

  View hero(String title, String subtitle) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setBaselineAligned(false);
    row.setBackground(panel());
    row.setPadding(dp(16), dp(14), dp(14), dp(14));
    LinearLayout copy = new LinearLayout(context);
    copy.setOrientation(LinearLayout.VERTICAL);
    TextView primary = new TextView(context);
    primary.setText(title);
    primary.setTextColor(BRASS);
    primary.setTextSize(19);
    primary.setTypeface(TITLE);
    primary.setMaxLines(1);
    if (Build.VERSION.SDK_INT >= 26) {
      primary.setAutoSizeTextTypeUniformWithConfiguration(
          13, 27, 1, TypedValue.COMPLEX_UNIT_SP);
    }
    if (Build.VERSION.SDK_INT >= 28) {
      primary.setAccessibilityHeading(true);
    }
    copy.addView(primary);
    TextView secondary = new TextView(context);
    secondary.setText(subtitle);
    secondary.setTextColor(CREAM);
    secondary.setTextSize(13);
    copy.addView(secondary);
    // Zero width with weight 1 gives the text column all space the cover does not take.
    row.addView(copy, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // A missing asset throws IOException and an undecodable one yields null; both leave the row
    // with text only.
    try (InputStream source = context.getAssets().open("launcher/cover.png")) {
      Bitmap cover = BitmapFactory.decodeStream(source);
      if (cover != null) {
        ImageView image = new ImageView(context);
        image.setImageBitmap(cover);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(surface(TEAL_TOP, TEAL_BOTTOM, BORDER, 9));
        // Clips the bitmap to the rounded outline reported by the Surface background.
        image.setClipToOutline(true);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams art = new LinearLayout.LayoutParams(dp(82), dp(82));
        art.setMarginStart(dp(12));
        row.addView(image, art);
      }
    } catch (IOException ignored) {
    }
    return row;
  }

  void label(TextView view) {
    view.setTextColor(MUTED);
    view.setTextSize(14);
  }

  void button(Button view, boolean primary) {
    styleButton(view, primary, false);
  }

  void tab(Button view, int icon, boolean selected) {
    styleButton(view, selected, true);
    // Selected tabs get the brass primary fill, so the icon switches to ink to stay visible.
    Drawable glyph = new Glyph(icon, selected ? INK : BRASS);
    glyph.setBounds(0, 0, dp(17), dp(17));
    // This call uses the drawable's existing bounds, which is why setBounds must come first.
    view.setCompoundDrawablesRelative(null, glyph, null, null);
    view.setCompoundDrawablePadding(dp(3));
  }

  private void styleButton(Button view, boolean primary, boolean tab) {
    int foreground = primary ? INK : CREAM;
    int topActive = primary ? 0xffd0a563 : TEAL_TOP;
    int bottomActive = primary ? 0xffab8047 : TEAL_BOTTOM;
    int stroke = primary ? FOCUS : BORDER;
    StateListDrawable background = new StateListDrawable();
    // StateListDrawable uses the first matching entry, so disabled is checked before pressed,
    // pressed before focused, and the empty set is the catch-all last.
    background.addState(new int[] {-android.R.attr.state_enabled},
        surface(0xff263834, 0xff1b2b27, 0xff415249, 9));
    background.addState(new int[] {android.R.attr.state_pressed},
        surface(bottomActive, topActive, BRASS, 9));
    background.addState(new int[] {android.R.attr.state_focused},
        surface(topActive, bottomActive, 0xffffecb5, 9));
    background.addState(new int[] {},
        surface(topActive, bottomActive, stroke, 9));
    // Clears any background tint so the gradient colours are drawn exactly as given.
    view.setBackgroundTintList(null);
    view.setBackground(background);
    view.setTextColor(new ColorStateList(
        new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
        new int[] {DISABLED, foreground}));
    view.setAllCaps(false);
    view.setGravity(Gravity.CENTER);
    // Both the TextView and View minimums are reset so narrow tabs can shrink.
    view.setMinWidth(0);
    view.setMinimumWidth(0);
    view.setMinHeight(dp(tab ? 54 : 48));
    view.setMinimumHeight(dp(tab ? 54 : 48));
    view.setPadding(dp(tab ? 3 : 12), dp(6), dp(tab ? 3 : 12), dp(6));
    if (tab) {
      // Tabs use smaller labels that may wrap onto a second line.
      view.setTextSize(12);
      view.setMaxLines(2);
    }
  }

  void field(EditText view) {
    StateListDrawable background = new StateListDrawable();
    background.addState(new int[] {android.R.attr.state_focused},
        surface(TEAL_TOP, INK, FOCUS, 9));
    background.addState(new int[] {}, surface(0xff213830, INK, BORDER, 9));
    view.setBackgroundTintList(null);
    view.setBackground(background);
    view.setTextColor(CREAM);
    view.setHintTextColor(MUTED);
    view.setMinHeight(dp(48));
    view.setPadding(dp(12), dp(8), dp(12), dp(8));
  }

  void choice(CompoundButton view) {
    view.setTextColor(CREAM);
    view.setMinHeight(dp(48));
    view.setButtonTintList(new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
        new int[] {BRASS, MUTED}));
  }

  /**
   * The radius is given in dp and converted once here.
   */
  private Drawable surface(int top, int bottom, int stroke, float radius) {
    return new Surface(top, bottom, stroke, dp(radius));
  }

  /**
   * A rounded-rectangle background shared by panels, buttons, fields and the cover frame; the
   * rounded outline it reports lets views clip to it.
   */
  private final class Surface extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectangle = new RectF();
    private final Shader noise = new BitmapShader(grain, Shader.TileMode.REPEAT,
        Shader.TileMode.REPEAT);
    private final int top, bottom, stroke;
    private final float radius;
    /**
     * Rebuilt whenever the bounds change, because the gradient spans the drawable's own top and
     * bottom.
     */
    private Shader gradient;

    Surface(int top, int bottom, int stroke, float radius) {
      this.top = top;
      this.bottom = bottom;
      this.stroke = stroke;
      this.radius = radius;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
      rectangle.set(bounds);
      // Max keeps the end point at least one pixel below the start when the bounds have zero
      // height.
      gradient = new LinearGradient(0, bounds.top, 0, Math.max(bounds.bottom, bounds.top + 1),
          top, bottom, Shader.TileMode.CLAMP);
    }

    @Override
    public void draw(Canvas canvas) {
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(gradient);
      canvas.drawRoundRect(rectangle, radius, radius, paint);
      // The same paint draws the grain over the gradient fill, tiling it from the canvas origin.
      paint.setShader(noise);
      canvas.drawRoundRect(rectangle, radius, radius, paint);
      // Shader cleared so the border is drawn in the plain stroke colour.
      paint.setShader(null);
      if (stroke != 0) {
        float width = dp(1);
        paint.setColor(stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        // Insetting by half the stroke width keeps the whole line inside the bounds; the reverse
        // inset restores the shared rectangle for the next draw.
        rectangle.inset(width / 2, width / 2);
        canvas.drawRoundRect(rectangle, radius, radius, paint);
        rectangle.inset(-width / 2, -width / 2);
      }
    }

    @Override
    public void getOutline(Outline outline) {
      outline.setRoundRect(getBounds(), radius);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
      invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
      invalidateSelf();
    }

    @Override
    public int getOpacity() {
      // Rounded corners and the gradient's alpha leave pixels uncovered, so the drawable is never
      // opaque.
      return PixelFormat.TRANSLUCENT;
    }
  }

  /**
   * Draws small line icons whose coordinates, and the 1.6 stroke width, are in an 18 by 18 grid
   * scaled to the bounds.
   */
  private static final class Glyph extends Drawable {
    private final int kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();

    Glyph(int kind, int color) {
      this.kind = kind;
      paint.setColor(color);
      paint.setStrokeWidth(1.6f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
      int save = canvas.save();
      Rect bounds = getBounds();
      canvas.translate(bounds.left, bounds.top);
      // A 17dp box at density 2.0 is 34px, giving a scale of about 1.89 per grid unit.
      canvas.scale(bounds.width() / 18f, bounds.height() / 18f);
      // Reset on every draw because the ONLINE case leaves the paint in fill mode.
      paint.setStyle(Paint.Style.STROKE);
      switch (kind) {
        case PLAY:
          // The path field is reused, so it is emptied before each triangle is traced.
          outline.rewind();
          outline.moveTo(5, 2);
          outline.lineTo(15, 9);
          outline.lineTo(5, 16);
          outline.close();
          canvas.drawPath(outline, paint);
          break;
        case VIDEO:
          canvas.drawRoundRect(2, 3, 16, 13, 2, 2, paint);
          canvas.drawLine(6, 16, 12, 16, paint);
          break;
        case ONLINE:
          canvas.drawLine(5, 12, 9, 6, paint);
          canvas.drawLine(9, 6, 13, 12, paint);
          paint.setStyle(Paint.Style.FILL);
          canvas.drawCircle(9, 4, 2.2f, paint);
          canvas.drawCircle(4, 13, 2.2f, paint);
          canvas.drawCircle(14, 13, 2.2f, paint);
          break;
        case SETTINGS:
          canvas.drawLine(3, 4, 15, 4, paint);
          canvas.drawLine(3, 9, 15, 9, paint);
          canvas.drawLine(3, 14, 15, 14, paint);
          canvas.drawLine(7, 2, 7, 6, paint);
          canvas.drawLine(11, 7, 11, 11, paint);
          canvas.drawLine(6, 12, 6, 16, paint);
          break;
      }
      // Undoes the translate and scale so later drawing on the canvas is unaffected.
      canvas.restoreToCount(save);
    }

    @Override
    public void setAlpha(int alpha) {
      paint.setAlpha(alpha);
      invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
      paint.setColorFilter(filter);
      invalidateSelf();
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
