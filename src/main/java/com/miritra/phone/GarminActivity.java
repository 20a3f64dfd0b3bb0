/*
 * Builds, entirely in code, a screen that is either a Garmin companion panel or a browser over
 * Garmin match reports saved on the phone. Every state change ends in draw(), which rebuilds the
 * whole view tree from the fields history, detail, busy and problem, the visibleReports snapshot
 * and the connection's status. Loading, reloading and deleting reports run as one job at a time on
 * a shared executor through historyWork, and the result is posted back to the main thread, where
 * store and visibleReports change only on success. Consent and delete actions are refused while a
 * job runs or after an error.
 */
package com.miritra.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.miritra.core.TeamColor;
import com.miritra.core.garmin.GarminFinishedRecord;
import com.miritra.core.garmin.GarminReportStore;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public final class GarminActivity extends Activity {
    private GarminConnection connection;
    private LinearLayout body;
    /**
     * Id of the report shown in detail; null means the report list is shown.
     */
    private UUID detail;
    /**
     * True shows the saved-reports screen instead of the companion panel.
     */
    private boolean history;
    /**
     * Set in onStop and cleared in onResume; while set, draw() does nothing.
     */
    private boolean stopped;
    /**
     * True from the start of a history job until its result is handled on the main thread.
     */
    private boolean busy;
    /**
     * Error text shown with a retry button; while non-null, consent and delete are refused.
     */
    private String problem;
    private GarminReportStore store;
    /**
     * Last successfully loaded list; a failed load leaves it unchanged, so the reports already on
     * screen stay visible.
     */
    private List<GarminReportStore.Saved> visibleReports = Collections.emptyList();
    private final ExecutorService historyIO = GarminHistoryIO.worker;
    /**
     * Posts background results back to the UI thread, where fields and views may be touched.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Only the screen choice and the selected id survive recreation; the store and reports are
        // loaded again in onResume.
        if (state != null) {
            history = state.getBoolean("history");
            String saved = state.getString("detail");
            if (saved != null) try {
                detail = UUID.fromString(saved);
            } catch (IllegalArgumentException ignored) {
                // Treat manipulated recreation state exactly like no selected detail.
            }
        }
        connection = new GarminConnection(this, this::connectionChanged);
        draw();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before loading so that the draw after the job can run.
        stopped = false;
        loadHistory();
        draw();
    }

    @Override
    protected void onStop() {
        // Set before disconnecting so that any redraw requested from here on is ignored.
        stopped = true;
        if (connection != null) connection.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (connection != null) connection.disconnect();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("history", history);
        if (detail != null) state.putString("detail", detail.toString());
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded; at density 2.75, dp(24) = round(66.0) = 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void connectionChanged() {
        // Reloads only once a store exists and no job is running, then redraws the connection
        // status.
        if (!busy && store != null) loadHistory();
        if (!stopped) draw();
    }

    private void loadHistory() {
        historyWork(null);
    }

    private void historyWork(Set<UUID> deleted) {
        // A request made while a job runs is dropped, not queued: pressing Refresh during a load
        // only redraws.
        if (busy || isDestroyed() || isFinishing()) return;
        busy = true;
        // The store is read on the main thread and handed to the worker, which does not read the
        // field.
        GarminReportStore previous = store;
        Context appContext = getApplicationContext();
        historyIO.execute(() -> {
            GarminReportStore loaded = previous;
            String error = null;
            try {
                // With no store yet, one is created over GarminReportDisk; an existing store is
                // reloaded only for a plain load, while a deletion runs against the store as it
                // is.
                if (loaded == null) loaded = new GarminReportStore(new GarminReportDisk(appContext));
                else if (deleted == null) loaded.reload();
                if (deleted != null) loaded.delete(deleted);
            } catch (Exception e) {
                // The message depends on whether a load or a deletion failed.
                error = deleted == null ?
                        "Saved Garmin history could not be read. Your last visible reports are kept. Retry before making changes." :
                        "Garmin history changed or could not be saved. Refresh before trying again.";
            }
            GarminReportStore finalStore = loaded;
            String finalError = error;
            // The list is taken on the worker thread; on failure it is empty but never applied.
            List<GarminReportStore.Saved> reports = finalError == null ? finalStore.reports() : Collections.emptyList();
            main.post(() -> {
                // If the activity has gone, the result is dropped and busy is left set.
                if (isDestroyed() || isFinishing()) return;
                busy = false;
                // Success clears any earlier error; failure replaces it.
                problem = finalError;
                if (finalError == null) {
                    store = finalStore;
                    visibleReports = reports;
                    // While sharing is not allowed, the connection is given the freshly loaded
                    // store.
                    if (!connection.allowed()) connection.useHistory(store);
                    // After a successful deletion the selection is cleared, so the screen returns
                    // to the list.
                    if (deleted != null) detail = null;
                }
                // Redraws on failure too, so the message and retry button appear.
                draw();
            });
        });
    }

    private void text(String value, int sp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(bold ? 0xff9ee5ff : 0xffe3edf5);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(8), 0, dp(8));
        body.addView(view);
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(dp(52));
        body.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private void draw() {
        if (isFinishing() || isDestroyed() || stopped) return;
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff07111d);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int inset = dp(24);
        body.setPadding(inset, inset, inset, inset);
        scroll.addView(body);
        // Top and bottom padding become the larger of the 24dp inset and the system bar inset;
        // with an inset of 66px and a status bar of 80px, the top padding is 80px.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            body.setPadding(inset, Math.max(inset, insets.getSystemWindowInsetTop()), inset,
                    Math.max(inset, insets.getSystemWindowInsetBottom()));
            return insets;
        });
        // The whole tree is replaced each time, so body always refers to the layout just built.
        setContentView(scroll);

        text(history ? "Garmin reports" : "Garmin companion", 28, true);
        if (busy) text("Updating saved Garmin reports…", 16, false);
        if (problem != null) {
            text(problem, 16, false);
            button("Retry loading history", () -> { loadHistory(); draw(); }).setEnabled(!busy);
        }
        if (history) {
            drawHistory();
            return;
        }

        text("Development preview", 16, true);
        text("Forerunner 165 / 165 Music development builds only. Real watch pairing and transfer still need testing. The public standalone beta does not send reports to this phone.", 16, false);
        text(connection.status(), 18, true);
        // Offered only when a store is loaded, no job runs and there is no error.
        if (!connection.allowed()) button("Choose Garmin watch", this::consent)
                .setEnabled(!busy && problem == null && store != null);
        // One button per device reported by the connection; tapping passes its identifier to
        // choose().
        for (GarminConnection.Device device : connection.devices()) {
            button(device.name(), () -> connection.choose(device.identifier()));
        }
        if (connection.needsConnect()) {
            button("Get Garmin Connect", () -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.garmin.android.apps.connectmobile")));
                } catch (ActivityNotFoundException unavailable) {
                    problem = "Open Google Play and search for Garmin Connect.";
                    draw();
                }
            });
        }
        if (connection.ready()) text("On the watch, finish a match and choose Send to phone. Keep this screen open until the watch confirms delivery. No workout or GPS data is imported.", 16, false);
        if (connection.allowed()) button("Disconnect Garmin", connection::disconnect);
        text("Sharing stops when you leave this screen. Saved Garmin reports stay separate from phone and Wear OS match history.", 14, false);
        // Opening the list clears any selection and starts a reload.
        button("View Garmin reports", () -> {
            history = true;
            detail = null;
            loadHistory();
            draw();
        });
        button("Back to Settings", this::finish);
    }

    private void consent() {
        new AlertDialog.Builder(this)
                .setTitle("Allow Garmin match sharing?")
                .setMessage("Miritra will ask Garmin Connect for your known watches. You choose one watch before receiving its finished scores, cards, kit colors, match format and watch identifier on this phone. Saved reports stay local. Disconnecting keeps reports; clearing them here does not delete watch history. Leaving this screen stops sharing.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Allow", (dialog, which) -> {
                    // Checked again because a job or an error may have begun while the dialog was
                    // open.
                    if (!busy && problem == null && store != null) connection.allowAndDiscover();
                })
                .show();
    }

    private void drawHistory() {
        // No load has succeeded yet, so there is nothing to list.
        if (store == null) {
            button("Back to Garmin companion", this::companion);
            return;
        }
        List<GarminReportStore.Saved> reports = visibleReports;
        if (detail != null) {
            GarminReportStore.Saved selected = reports.stream()
                    .filter(match -> match.record().id.equals(detail)).findFirst().orElse(null);
            // The selected report is no longer in the snapshot, for instance after a reload; the
            // list is drawn instead, and that second draw cannot loop because detail is now null.
            if (selected == null) { detail = null; draw(); return; }
            GarminFinishedRecord record = selected.record();
            text(record.score(true) + " – " + record.score(false), 38, true);
            text("Home · " + color(record.homeColor) + "    Away · " + color(record.awayColor), 16, false);
            text("U" + record.age + (record.northAtlantic ? " · North Atlantic" : "") + "\n"
                    + record.minutesPerHalf + " minute halves · " + record.breakMinutes + " minute break", 18, false);
            text("Finished " + date(record.finishedAt) + "\nWatch label: " + selected.modelName(), 16, false);
            text("Team names and kickoff team were not recorded by this watch build. Event times below are elapsed within each half.", 14, false);
            text("Match events", 20, true);
            if (record.events.isEmpty()) text("No goals or cards recorded.", 16, false);
            for (GarminFinishedRecord.Event event : record.events) {
                String kind = switch (event.kind()) {
                    case GOAL -> "Goal";
                    case YELLOW -> "Yellow card";
                    case RED -> "Red card";
                };
                // Seconds within the half shown as m:ss; 125 seconds gives 2:05.
                text("Half " + event.period() + " · "
                        + String.format(Locale.US, "%d:%02d", event.seconds() / 60, event.seconds() % 60)
                        + " · " + (event.home() ? "Home" : "Away") + " · " + kind, 16, false);
            }
            button("Delete Garmin report", () -> confirmDelete(Set.of(record.id), false))
                    .setEnabled(!busy && problem == null);
            button("Back to Garmin reports", () -> { detail = null; draw(); });
            return;
        }
        text("Finished reports saved on this phone", 16, false);
        if (reports.isEmpty()) text("No Garmin reports yet", 22, true);
        // Newest first, ordered by finishedAt descending.
        for (GarminReportStore.Saved item : reports.stream()
                .sorted(Comparator.comparingLong((GarminReportStore.Saved value) -> value.record().finishedAt).reversed())
                .toList()) {
            GarminFinishedRecord record = item.record();
            button(record.score(true) + " – " + record.score(false) + " · U" + record.age + "\n"
                    + date(record.finishedAt), () -> { detail = record.id; draw(); });
        }
        // The set holds every visible id, so clearing removes only what is listed.
        if (!reports.isEmpty()) button("Clear Garmin history",
                () -> confirmDelete(new HashSet<>(reports.stream().map(item -> item.record().id).toList()), true))
                .setEnabled(!busy && problem == null);
        button("Refresh Garmin reports", () -> { loadHistory(); draw(); }).setEnabled(!busy);
        button("Back to Garmin companion", this::companion);
    }

    private void companion() {
        history = false;
        detail = null;
        draw();
    }

    private void confirmDelete(Set<UUID> ids, boolean clear) {
        new AlertDialog.Builder(this)
                .setTitle(clear ? "Clear Garmin history?" : "Delete Garmin report?")
                .setMessage("Remove " + ids.size() + " saved Garmin report" + (ids.size() == 1 ? "" : "s")
                        + " from this phone. These reports will stay deleted if the same watch retries sending them."
                        + " Watch history, phone matches and Wear OS reports are kept.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton(clear ? "Clear" : "Delete", (dialog, which) -> {
                    // Checked again at confirmation because the state may have changed while the
                    // dialog was open.
                    if (busy || problem != null) return;
                    // An immutable copy is handed to the background job.
                    historyWork(Set.copyOf(ids));
                    // Redraws so that "Updating" shows and the buttons are disabled while the job
                    // runs.
                    draw();
                })
                .show();
    }

    private static String color(TeamColor color) {
        return color == null ? "kit color unknown" : color.title;
    }

    private static String date(long seconds) {
        // finishedAt holds seconds since the epoch, so it is multiplied by 1000 to get
        // milliseconds and formatted in the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(seconds * 1_000L));
    }
}
