package com.miritra;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Reads and taps a screen built in code, as a person would. */
public final class Screens {
    private Screens() {}

    /** Every text and button label on the screen, top to bottom. */
    public static List<String> texts(Activity activity) {
        ShadowLooper.idleMainLooper();
        List<String> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found, null);
        return found;
    }

    public static TextView find(Activity activity, String label) {
        ShadowLooper.idleMainLooper();
        List<TextView> views = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), new ArrayList<>(), views);
        for (TextView view : views) if (view.getText().toString().equals(label)) return view;
        throw new AssertionError("No \"" + label + "\" in " + texts(activity));
    }

    public static void click(Activity activity, String label) {
        TextView view = find(activity, label);
        if (!view.isEnabled()) throw new AssertionError("\"" + label + "\" is disabled");
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void collect(View view, List<String> texts, List<TextView> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text && text.getText().length() > 0) {
            texts.add(text.getText().toString());
            if (views != null) views.add(text);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts, views);
        }
    }
}
