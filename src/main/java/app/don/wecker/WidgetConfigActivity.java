/*
 * Lets the user edit one mutable WidgetSettings instance (opacity, shadow, countdown row, text
 * colour) and re-renders a wide and a small preview after each change. Started with a widget id,
 * it edits that widget; without one, it edits the default look and copies it to every existing
 * widget on save. Each control writes straight into cfg and then calls refresh, which applies the
 * RemoteViews from NextWidget.view into the two preview boxes over the selected wall gradient.
 * Saving persists the settings, asks NextWidget to re-render all widgets and finishes the
 * activity.
 */
package app.don.wecker;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Widget look picker: shows LIVE previews in both sizes per wall colour
 * while you adjust opacity and shadow. Used for "set for this widget"
 * and "set for all widgets".
 */
public class WidgetConfigActivity extends Activity {

    /**
     * Gradient colour pairs for the preview backdrop, indexed by wallIdx; their order must match
     * wallNames().
     */
    private static final int[][] WALLS = {
            {0xFF2B3A67, 0xFF0D1226},   // dark
            {0xFFF3EFE6, 0xFFCFD8DC},   // light
            {0xFF7B4397, 0xFFDC2430},   // color
            {0xFF56AB2F, 0xFFA8E063},   // green
    };

    private boolean allWidgets;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private WidgetSettings cfg;
    /**
     * Used only to colour the preview wall; save() never stores it.
     */
    private int wallIdx = 0;

    private FrameLayout wall, wideBox, smallBox;
    private SeekBar seek;
    private TextView opLabel;

    /**
     * Order must match WALLS, because the chip loop indexes both with the same i.
     */
    private String[] wallNames() {
        return new String[]{getString(R.string.wc_dark), getString(R.string.wc_light),
                getString(R.string.wc_color), getString(R.string.wc_green)};
    }

    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(L.wrap(newBase));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Bundle extras = getIntent().getExtras();
        // With no extras or no id in them, widgetId stays INVALID and the activity runs in
        // all-widgets mode.
        if (extras != null) widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        allWidgets = widgetId == AppWidgetManager.INVALID_APPWIDGET_ID;
        // Setting RESULT_OK up front means that leaving without saving still reports success to
        // the widget host, so the newly placed widget is kept.
        if (!allWidgets) setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // For a specific widget, load falls back to the default keys when that widget has no saved
        // look yet.
        cfg = WidgetSettings.load(this, allWidgets ? WidgetSettings.DEFAULT_ID : widgetId);

        // buildUi must come first: refresh writes into opLabel, wall and both preview boxes, which
        // buildUi creates.
        buildUi();
        refresh();
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()));
    }

    private TextView text(String s, float sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(0xFFFFFFFF);
        t.setTypeface(UI.font(this, 0));
        // A bold label replaces the regular typeface set on the line above.
        if (bold) t.setTypeface(UI.font(this, 2));
        return t;
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(UI.bg());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(root);

        root.addView(text(getString(R.string.widget_look), 24, true));
        TextView sub = text(getString(allWidgets ? R.string.wc_all : R.string.wc_this), 14, false);
        sub.setAlpha(0.75f); sub.setPadding(0, dp(4), 0, dp(16));
        root.addView(sub);

        // Live preview wall: wide + small under a chosen background colour.
        wall = new FrameLayout(this);
        wall.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        wideBox = new FrameLayout(this);
        // The wide preview fills the width at 130dp tall; the small one is a fixed 150 by 140dp
        // block below it.
        col.addView(wideBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(130)));
        smallBox = new FrameLayout(this);
        LinearLayout.LayoutParams smallLp = new LinearLayout.LayoutParams(dp(150), dp(140));
        smallLp.topMargin = dp(14);
        col.addView(smallBox, smallLp);
        wall.addView(col);
        root.addView(wall);
        TextView hint = text(getString(R.string.wc_preview), 12, false);
        hint.setAlpha(0.6f); hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(4), 0, 0);
        root.addView(hint);

        // Wall colour chips (only to PREVIEW on a chosen canvas).
        LinearLayout row = row();
        TextView wl = text(getString(R.string.wc_wall), 13, false); wl.setAlpha(0.8f);
        row.addView(wl);
        for (int i = 0; i < WALLS.length; i++) {
            final int idx = i;
            Button b = chip(wallNames()[i]);
            // Wall chips change only the preview backdrop, never cfg.
            b.setOnClickListener(v -> { wallIdx = idx; refresh(); });
            row.addView(b);
        }
        root.addView(row);

        opLabel = text("", 17, true); opLabel.setPadding(0, dp(22), 0, dp(4));
        root.addView(opLabel);
        // The initial progress is set before the listener is attached, so no callback fires during
        // setup.
        seek = new SeekBar(this); seek.setMax(100); seek.setProgress(cfg.opacity);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Only user drags write cfg; programmatic setProgress calls from the preset chips
                // are ignored here because they have already updated cfg.
                if (fromUser) { cfg.opacity = p; refresh(); }
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        root.addView(seek);
        TextView shint = text(getString(R.string.wc_hint), 12, false);
        shint.setAlpha(0.6f); root.addView(shint);

        // pv and pn are paired by index, and the loop below assumes exactly four presets.
        LinearLayout prow = row(); int[] pv = {100, 50, 25, 0}; String[] pn = {
                getString(R.string.wc_full), getString(R.string.wc_half), getString(R.string.wc_glass), getString(R.string.wc_transparent)};
        for (int i = 0; i < 4; i++) {
            final int v = pv[i];
            Button b = chip(pn[i]);
            // Moves the seek bar to match; its listener skips this change because it is not
            // fromUser.
            b.setOnClickListener(x -> { cfg.opacity = v; seek.setProgress(v); refresh(); });
            // These params replace those set in chip(), so with width 0 and weight 1 the four
            // presets share the row equally.
            prow.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(prow);

        Switch sh = new Switch(this);
        sh.setText(R.string.wc_shadow); sh.setTextColor(0xFFFFFFFF); sh.setTextSize(15);
        sh.setChecked(cfg.shadow); sh.setPadding(0, dp(20), 0, dp(8));
        sh.setOnCheckedChangeListener((b, v) -> { cfg.shadow = v; refresh(); });
        root.addView(sh);

        Switch ct = new Switch(this);
        ct.setText(R.string.wc_countdown); ct.setTextColor(0xFFFFFFFF); ct.setTextSize(15);
        ct.setChecked(cfg.countdown); ct.setPadding(0, dp(8), 0, dp(8));
        ct.setOnCheckedChangeListener((b, v) -> { cfg.countdown = v; refresh(); });
        root.addView(ct);

        TextView tl = text(getString(R.string.wc_textcolor), 15, false);
        tl.setPadding(0, dp(8), 0, 0);
        root.addView(tl);
        RadioGroup tg = new RadioGroup(this); tg.setOrientation(RadioGroup.VERTICAL);
        RadioButton rw = radio(getString(R.string.wc_white));
        RadioButton rd = radio(getString(R.string.wc_darktext));
        tg.addView(rw); tg.addView(rd);
        (cfg.darkText ? rd : rw).setChecked(true);
        // Only a check on rd counts as dark text; any other id selects white.
        tg.setOnCheckedChangeListener((g, id) -> { cfg.darkText = (id == rd.getId()); refresh(); });
        root.addView(tg);

        Button save = new Button(this);
        save.setText(R.string.save); save.setTextSize(17); save.setAllCaps(false);
        save.setTextColor(0xFF1A1206);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0xFFFFB35C); gd.setCornerRadius(dp(28));
        save.setBackground(gd);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, dp(56));
        slp.topMargin = dp(24);
        save.setOnClickListener(v -> save());
        root.addView(save, slp);

        // Existing widget count and a button to add another widget.
        if (allWidgets) {
            // The widget count and the add button appear only in all-widgets mode.
            int[] ids = NextWidget.ids(this);
            String status = ids.length == 0 ? getString(R.string.wc_none)
                    : getResources().getQuantityString(R.plurals.wc_count, ids.length, ids.length);
            TextView st = text(status, 13, false); st.setAlpha(.75f);
            st.setPadding(0, dp(16), 0, 0);
            root.addView(st);
            AppWidgetManager mgr = AppWidgetManager.getInstance(this);
            // The add button is offered only when the launcher supports pin requests.
            if (mgr.isRequestPinAppWidgetSupported()) {
                Button add = new Button(this);
                add.setText(R.string.wc_add); add.setAllCaps(false);
                add.setTextColor(0xFFFFFFFF);
                GradientDrawable g = new GradientDrawable(); g.setColor(0x33FFFFFF); g.setCornerRadius(dp(28));
                add.setBackground(g);
                add.setOnClickListener(v -> {
                    // Apply the chosen look to new placements, then ask the launcher.
                    cfg.save(this, WidgetSettings.DEFAULT_ID);
                    // No callback or extras are passed, so this activity is not told when the
                    // widget is placed; the new widget has no keys of its own, so loading its look
                    // falls back to the default just saved.
                    mgr.requestPinAppWidget(new ComponentName(this, NextWidget.class), null, null);
                });
                LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, dp(52));
                alp.topMargin = dp(12);
                root.addView(add, alp);
            }

        }

        setContentView(scroll);
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(0, dp(8), 0, 0); return r;
    }
    /**
     * Pill-shaped button sized to its text at 36dp tall, with a 6dp start margin to separate it
     * from its neighbour.
     */
    private Button chip(String s) {
        Button b = new Button(this);
        b.setText(s); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(0xFFFFFFFF);
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0x26FFFFFF); gd.setCornerRadius(dp(18));
        // Both the TextView and the View minimum heights are set to 36dp so that neither larger
        // minimum overrides the 36dp layout height.
        b.setBackground(gd); b.setMinHeight(dp(36)); b.setMinimumHeight(dp(36));
        b.setPadding(dp(12), 0, dp(12), 0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(36));
        lp.setMarginStart(dp(6));
        b.setLayoutParams(lp); return b;
    }
    private RadioButton radio(String s) {
        RadioButton r = new RadioButton(this); r.setText(s); r.setTextColor(0xFFFFFFFF);
        // A generated id lets the RadioGroup track which button is checked and lets the listener
        // compare against rd.getId().
        r.setId(View.generateViewId());
        r.setPadding(dp(4), 0, dp(20), 0); return r;
    }

    /** Re-render both size previews with the current settings + wall colour. */
    private void refresh() {
        opLabel.setText(getString(R.string.wc_opacity, cfg.opacity));
        // A new gradient is built on every refresh from the currently selected wall pair.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, WALLS[wallIdx]);
        bg.setCornerRadius(dp(20));
        wall.setBackground(bg);
        // Checked once so both previews render the same alarm state.
        boolean noAlarm = Scheduler.nextAny(this) == null;
        show(wideBox, NextWidget.view(this, cfg, WidgetSettings.WIDE, noAlarm));
        show(smallBox, NextWidget.view(this, cfg, WidgetSettings.SMALL, noAlarm));
    }

    private void show(FrameLayout box, RemoteViews rv) {
        // Clearing first keeps repeated refreshes from stacking old previews in the box.
        box.removeAllViews();
        try {
            // Inflates the RemoteViews locally; if this throws, a dash placeholder is shown so the
            // picker stays usable.
            View v = rv.apply(this, box);
            v.setOnClickListener(null); // inert in the picker
            box.addView(v, new FrameLayout.LayoutParams(-1, -1));
        } catch (Exception e) {
            box.addView(text("–", 13, false));
        }
    }

    private void save() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(this);
        // In all-widgets mode the default is written first and then each existing widget id; a
        // single-widget save also writes the default, so that look carries over to future widgets.
        if (allWidgets) {
            // new widgets pick up the default look  (-1 = default id)
            cfg.save(this, WidgetSettings.DEFAULT_ID);
            for (int id : NextWidget.ids(this)) cfg.save(this, id);
        } else {
            cfg.save(this, widgetId);
            cfg.save(this, WidgetSettings.DEFAULT_ID);
        }
        // Every widget is re-rendered, including in single-widget mode, since each one reads its
        // stored or default look.
        NextWidget.renderAll(this);
        // The result is set again with the same id before finishing, matching what onCreate set.
        if (!allWidgets) setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
