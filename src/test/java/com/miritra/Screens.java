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

    /** Runs the main looper until the condition holds, while background work finishes. */
    public static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    /** The field a dialog or screen labels with this description. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T field(View root, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (found.isEmpty()) throw new AssertionError("No field " + description);
        return (T) found.get(0);
    }

    /** The dialog on top, after its positive button is pressed. */
    public static android.app.AlertDialog positive() {
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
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
