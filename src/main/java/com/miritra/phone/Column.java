package com.miritra.phone;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The dark scrolling column that the Assigned games and Weather watch screens draw into, in the
 * manner of GarminActivity. Each new Column replaces the activity's whole view tree.
 */
final class Column {
    private final Activity activity;
    private final LinearLayout body;

    Column(Activity activity) {
        this.activity = activity;
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(0xff07111d);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int inset = dp(24);
        body.setPadding(inset, inset, inset, inset);
        scroll.addView(body);
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            body.setPadding(inset, Math.max(inset, insets.getSystemWindowInsetTop()), inset,
                    Math.max(inset, insets.getSystemWindowInsetBottom()));
            return insets;
        });
        activity.setContentView(scroll);
    }

    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    void text(String value, int sp, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(bold ? 0xff9ee5ff : 0xffe3edf5);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(8), 0, dp(8));
        body.addView(view);
    }

    Button button(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(52));
        body.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }
}
