/*
 * Holds the theme colours and builds styled views in code. Fonts are loaded lazily into a
 * four-slot cache, and dp converts density-independent sizes to whole pixels for every padding,
 * radius and margin. window, overLock and immersive set up an activity's window: its background,
 * showing over the lock screen, and hiding the system bars. The remaining methods are factories
 * for text, buttons, chips, toggles, cards and list rows. item tags its optional sub line so that
 * sub() can find it again later.
 */
package app.don.wecker;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Theme: night gradient, glass cards, Inter fonts. */
public final class UI {
    public static final int
            BG1 = 0xFF070B1D, BG2 = 0xFF131B3F,
            GLASS = 0x16FFFFFF, GLASS_HI = 0x24FFFFFF, LINE = 0x21FFFFFF,
            ACCENT = 0xFFFFB35C, ACCENT2 = 0xFF7CC4FF, VIOLET = 0xFF9C8CFF,
            TXT = 0xFFFFFFFF, MUT = 0xADFFFFFF, FAINT = 0x6BFFFFFF,
            OK = 0xFF5EE6A0, WARN = 0xFFFF7A6B;

    /**
     * One cached typeface per kind, filled on first use.
     */
    private static final Typeface[] FONTS = new Typeface[4];
    private UI() {}

    /** kind: 0 regular, 1 semibold, 2 bold, 3 display-light */
    public static Typeface font(Context c, int kind) {
        // kind must be 0..3, the length of both arrays. A load failure caches the default
        // typeface, so it is not retried.
        if (FONTS[kind] == null) {
            int[] ids = {R.font.inter_regular, R.font.inter_semibold,
                    R.font.inter_bold, R.font.inter_display_light};
            try {
                FONTS[kind] = c.getResources().getFont(ids[kind]);
            } catch (Exception e) {
                FONTS[kind] = Typeface.DEFAULT;
            }
        }
        return FONTS[kind];
    }

    public static int dp(Context c, float v) {
        // Rounds to the nearest pixel: at density 2.75, 18 dp is 49.5 and becomes 50.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    public static Drawable bg() {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{BG1, BG2});
    }

    /** Whole window background (incl. status/nav bar areas). */
    public static void window(Activity a) {
        Window w = a.getWindow();
        w.setBackgroundDrawable(bg());
        w.setStatusBarColor(BG1);
        w.setNavigationBarColor(BG2);
    }

    /** Show on lock screen and turn the screen on. */
    public static void overLock(Activity a) {
        // From API 27 the activity methods are used, and older versions use the window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            a.setShowWhenLocked(true);
            a.setTurnScreenOn(true);
        } else {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Full immersive (hide status+nav bars). */
    public static void immersive(Activity a) {
        // Below API 30 the legacy visibility flags are used. From API 30 the insets controller
        // hides the bars, with swipe showing them briefly.
        if (Build.VERSION.SDK_INT < 30) {
            a.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            try {
                WindowInsetsController wic =
                        a.getWindow().getInsetsController();
                // If the controller is null, nothing is hidden.
                if (wic != null) {
                    wic.hide(WindowInsets.Type.systemBars());
                    wic.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            } catch (Throwable ignored) {
                // Any throwable from the controller path falls back to the legacy flags.
                a.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    public static TextView text(Context c, CharSequence s, float sp, int kind, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(font(c, kind));
        // Dropping font padding makes the view's height follow the glyph metrics, so the dp
        // paddings set by callers stay exact.
        t.setIncludeFontPadding(false);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        return t;
    }

    public static GradientDrawable round(int color, float radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    public static Drawable glass(Context c, float radiusDp) {
        GradientDrawable d = round(GLASS, dp(c, radiusDp));
        d.setStroke(dp(c, 1), LINE);
        // The opaque rounded mask clips the ripple to the same corners as the 1 dp stroked card
        // shape.
        return new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF),
                d, round(0xFFFFFFFF, dp(c, radiusDp)));
    }

    public static LinearLayout col(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout card(Context c) {
        LinearLayout l = col(c);
        l.setBackground(glass(c, 24));
        // The 24 dp radius and 18 dp padding are applied on every side.
        int p = dp(c, 18);
        l.setPadding(p, p, p, p);
        return l;
    }

    public static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    public static LinearLayout.LayoutParams lpm(Context c, int w, int h, int topDp) {
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(w, h);
        p.topMargin = dp(c, topDp);
        return p;
    }

    public static LinearLayout.LayoutParams weight(float w) {
        // Width 0 plus a weight lets a horizontal LinearLayout share out the leftover space by
        // weight.
        return new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    /** Touch-button with solid accent or translucent ghost. Ripple, 48dp+. */
    public static TextView button(Context c, CharSequence label, boolean primary) {
        // Primary buttons use dark text on the accent fill, and ghost buttons use white text on a
        // translucent fill.
        TextView b = text(c, label, 16, 1, primary ? 0xFF1A1206 : TXT);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(c, 52));
        b.setPadding(dp(c, 20), dp(c, 14), dp(c, 20), dp(c, 14));
        Drawable bg = round(primary ? ACCENT : 0x24FFFFFF, dp(c, 28));
        // With a null mask, the ripple is clipped to the rounded background.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), bg, null));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    public static TextView chip(Context c, CharSequence label, boolean selected) {
        TextView t = text(c, label, 14, 1, selected ? 0xFF1A1206 : TXT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 9), dp(c, 14), dp(c, 9));
        Drawable bg = round(selected ? ACCENT : 0x24FFFFFF, dp(c, 20));
        t.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), bg, null));
        t.setClickable(true);
        return t;
    }

    /**
     * Rebuilds the background with the same colours and radius as chip, so a chip can change
     * selection without being recreated.
     */
    public static void setChip(TextView t, boolean selected) {
        t.setTextColor(selected ? 0xFF1A1206 : TXT);
        t.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
                round(selected ? ACCENT : 0x24FFFFFF, dp(t.getContext(), 20)), null));
    }

    public static Switch toggle(Context c, boolean on) {
        Switch s = new Switch(c);
        s.setChecked(on);
        // Order matters: the empty state set matches every state, so it must come after the
        // checked entry to act as the fallback.
        s.setThumbTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{ACCENT, 0xFFBFC3D6}));
        s.setTrackTintList(new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{0x88FFB35C, 0x44FFFFFF}));
        return s;
    }

    public static ImageView icon(Context c, int drawableRes, int sizeDp, int color) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawableRes);
        iv.setImageTintList(ColorStateList.valueOf(color));
        // These are LinearLayout params, sized as a square of sizeDp.
        iv.setLayoutParams(lp(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** Card row: label with an optional sub line (tagged "sub") and a trailing view. */
    public static LinearLayout item(Context c, CharSequence label,
            CharSequence sub, View trailing) {
        LinearLayout row = row(c);
        row.setPadding(0, dp(c, 12), 0, dp(c, 12));
        LinearLayout mid = col(c);
        mid.addView(text(c, label, 16, 1, TXT));
        // A null or empty sub line adds no view, and sub() then returns null for this row.
        if (sub != null && sub.length() > 0) {
            TextView st = text(c, sub, 13, 0, MUT);
            st.setPadding(0, dp(c, 4), 0, 0);
            st.setLineSpacing(0, 1.15f);
            st.setTag("sub");
            mid.addView(st);
        }
        // Weight 1 makes the label column take the remaining width, which pushes the trailing view
        // to the end.
        row.addView(mid, weight(1));
        if (trailing != null) {
            LinearLayout.LayoutParams p = lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMarginStart(dp(c, 12));
            row.addView(trailing, p);
        }
        // The ripple has no content and only a mask, so the row stays transparent and shows a
        // rounded 12 dp ripple when pressed.
        Drawable bg = new RippleDrawable(ColorStateList.valueOf(0x14FFFFFF), null, round(0xFFFFFFFF, dp(c, 12)));
        row.setBackground(bg);
        return row;
    }

    public static TextView sub(View itemRow) {
        // Searches the row and its children for the "sub" tag, and returns null when item() was
        // given no sub line.
        return itemRow.findViewWithTag("sub");
    }

    public static View divider(Context c) {
        View d = new View(c);
        d.setBackgroundColor(LINE);
        // Half a dp, but never less than 1 px: at density 3 that is 3 / 2 = 1 px, and at density 4
        // it is 2 px. -1 is MATCH_PARENT.
        d.setLayoutParams(lp(-1, Math.max(1, dp(c, 1) / 2)));
        return d;
    }

    public static TextView section(Context c, CharSequence s) {
        // Upper-cased with the locale from L.locale(c), in small faint letters with wide spacing.
        TextView t = text(c, s.toString().toUpperCase(L.locale(c)), 12, 1, FAINT);
        t.setLetterSpacing(0.08f);
        t.setPadding(dp(c, 6), dp(c, 22), dp(c, 6), dp(c, 8));
        return t;
    }

    public static String hm(Context c, int h, int m) {
        // Zero-padded to two digits each: hour 7 and minute 5 give "07:05".
        return String.format(L.locale(c), "%02d:%02d", h, m);
    }
}
