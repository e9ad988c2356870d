/*
 * Builds the app's dark-palette widgets in code rather than from layout resources: shared ARGB
 * colors, font lookup, styled text and button factories, rounded backgrounds and a three-tab
 * bottom bar. Sizes given in dp go through dp(), which scales by screen density. button() combines
 * body(), round() and dp(), and navigation() builds each tab with button() and then recolors its
 * text to mark the selected tab.
 */
package com.peldatro.timer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
final class AppTheme {
    /**
     * Each color is a full ARGB int with a 0xFF alpha byte, so it can be passed directly to
     * setColor or setTextColor.
     */
    static final int CARBON = 0xFF08090B;
    static final int MACHINE = 0xFF171A1F;
    static final int BONE = 0xFFF4F2EA;
    static final int MUTED = 0xFF8F959E;
    static final int SIGNAL = 0xFFFF5A1F;
    static final int SILVER = 0xFFB9C4CE;
    static final int GOLD = 0xFFE8B04A;
    static final int COPPER = 0xFFC87445;
    static final int CYAN = 0xFF25C7D9;

    private AppTheme() {
    }

    static Typeface body(Activity activity) {
        return activity.getResources().getFont(R.font.noto_sans_sc);
    }

    static Typeface display(Activity activity) {
        return activity.getResources().getFont(R.font.barlow_condensed_semibold);
    }

    /**
     * The sp value goes to setTextSize(float), whose default unit is scaled pixels. When display
     * is true the condensed display font is used; otherwise the body font is used.
     */
    static TextView text(Activity activity, String value, float sp, int color, boolean display) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(display ? display(activity) : body(activity));
        view.setGravity(Gravity.START);
        return view;
    }

    /**
     * A primary button gets a SIGNAL background with white text; any other button gets MACHINE
     * with BONE text. Both get an 8 dp corner radius and 16×10 dp padding.
     */
    static Button button(Activity activity, String value, boolean primary) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTypeface(body(activity), Typeface.BOLD);
        button.setTextColor(primary ? 0xFFFFFFFF : BONE);
        button.setBackground(round(primary ? SIGNAL : MACHINE, dp(activity, 8)));
        button.setPadding(dp(activity, 16), dp(activity, 10),
                dp(activity, 16), dp(activity, 10));
        return button;
    }

    /**
     * The radius is in raw pixels, so callers pass a dp() result.
     */
    static GradientDrawable round(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * The selected value is the tab index from 0 to 2, matched by position against labels and
     * targets. With any other value no tab is highlighted and every tap navigates.
     */
    static LinearLayout navigation(Activity activity, int selected) {
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setPadding(0, dp(activity, 10), 0, 0);
        String[] labels = {"测试", "排行榜", "我的"};
        Class<?>[] targets = {
                MainActivity.class,
                LeaderboardActivity.class,
                ProfileActivity.class};
        for (int i = 0; i < labels.length; i++) {
            Button item = button(activity, labels[i], false);
            item.setTextColor(i == selected ? SIGNAL : MUTED);
            final int index = i;
            item.setOnClickListener(v -> {
                // Tapping the tab that is already current does nothing.
                if (index == selected) {
                    return;
                }
                activity.startActivity(new Intent(activity, targets[index]));
                // The root activity stays alive.
                if (selected != 0) {
                    // When leaving a non-root tab, the screen just started replaces this one
                    // instead of stacking on top of it.
                    activity.finish();
                }
            });
            // A width of 0 with weight 1 splits the bar equally among the tabs.
            nav.addView(item, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return nav;
    }

    /**
     * "S" maps to gold, "A" to silver, and any other value maps to copper, including null, because
     * equals is called on the literal.
     */
    static int gradeColor(String grade) {
        if ("S".equals(grade)) {
            return GOLD;
        }
        if ("A".equals(grade)) {
            return SILVER;
        }
        return COPPER;
    }

    /**
     * For example, at density 2.75, dp(8) gives Math.round(22.0), which is 22 px.
     */
    static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources()
                .getDisplayMetrics().density);
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }
}
