/*
 * Exercises MatchActivity through its visible texts and dialogs under Robolectric. The create
 * helper fills the new-match dialog, and runningMatchOnAnotherBoot seeds the shared
 * HistoryRepository with a running match before launch. The tests cover setup validation and
 * age-based defaults, a full match with goals, a card, undo and halves, and clock verification in
 * both the dialog and the watch-screen form. They also cover the history report and share intent,
 * the Settings links, cosmetic packs without a store, and survival of a legacy archive across a
 * restart. Files and preferences persist within a test, so each test seeds its own state before
 * launching.
 */
package com.miritra.ui;

import static com.miritra.Screens.click;
import static com.miritra.Screens.field;
import static com.miritra.Screens.positive;
import static com.miritra.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.miritra.core.Archive;
import com.miritra.core.ClockReading;
import com.miritra.core.Match;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MatchActivityTest {
    private static MatchActivity launch() {
        return Robolectric.buildActivity(MatchActivity.class).setup().get();
    }

    /** Fills the setup dialog and presses Create. */
    private static AlertDialog create(MatchActivity activity, String home, String away, String minutes) {
        click(activity, "New match");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.view.View root = dialog.getWindow().getDecorView();
        ((Spinner) field(root, "Age group")).setSelection(3);
        com.miritra.Screens.texts(activity);
        ((EditText) field(root, "Home team")).setText(home);
        ((EditText) field(root, "Away team")).setText(away);
        ((EditText) field(root, "Minutes per half")).setText(minutes);
        positive();
        return dialog;
    }

    @Test
    public void newMatchUsesTheAgeDefaultAndRefusesABadHalfLength() {
        MatchActivity activity = launch();
        // A half length of 0 is outside 1–120, so the error is set on the minutes field and the
        // dialog stays open.
        AlertDialog dialog = create(activity, "Hawks", "Owls", "0");
        EditText minutes = field(dialog.getWindow().getDecorView(), "Minutes per half");
        assertEquals("Use 1–120 minutes; team names must be 1–40 characters.", String.valueOf(minutes.getError()));
        assertTrue(dialog.isShowing());
        ((Spinner) field(dialog.getWindow().getDecorView(), "Age group")).setSelection(4);
        com.miritra.Screens.texts(activity);
        assertEquals("35", minutes.getText().toString());
        positive();
        assertFalse(dialog.isShowing());
        List<String> screen = texts(activity);
        assertTrue(screen.contains("Hawks  vs  Owls"));
        assertTrue(screen.contains("U13 · 35 min halves · 5 min break"));
        assertTrue(screen.contains("Kick off"));
    }

    @Test
    public void aMatchRunsFromKickoffToFinish() {
        MatchActivity activity = launch();
        create(activity, "Hawks", "Owls", "30");
        click(activity, "Kick off");
        // 65 seconds of simulated clock after kickoff show as 01:05, that is 1 minute and 5
        // seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        texts(activity);
        assertTrue(texts(activity).contains("01:05"));
        click(activity, "Home +1");
        click(activity, "Away +1");
        click(activity, "Home +1");
        click(activity, "Record a card");
        // The events in order are home goal, away goal, home goal and a card from list item 1, so
        // the score reads 2 — 1. The first undo removes the card and the second removes the last
        // home goal, leaving 1 — 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(texts(activity).contains("2  —  1"));
        click(activity, "Undo last event");
        positive();
        click(activity, "Undo last event");
        positive();
        assertTrue(texts(activity).contains("1  —  1"));
        click(activity, "End half");
        positive();
        assertTrue(texts(activity).contains("Break · after half 1"));
        click(activity, "Start second half");
        assertTrue(texts(activity).contains("Half 2"));
        click(activity, "Finish match");
        positive();
        assertTrue(texts(activity).contains("Ready for kickoff"));
        click(activity, "Match history");
        assertTrue(texts(activity).contains("Hawks 1–1 Owls"));
    }

    private static void runningMatchOnAnotherBoot() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Both clock readings are labelled old-boot, and the match is saved straight into the
        // repository so that launch finds it running. The screen must then ask to check the clock
        // before offering scoring.
        Match started = Match.create("Hawks", "Owls", 12, 30, 5, false, com.miritra.core.TeamColor.NAVY,
                com.miritra.core.TeamColor.ORANGE, new ClockReading(1_000, 10, "old-boot"))
                .start(new ClockReading(2_000, 20, "old-boot"));
        new HistoryRepository(context).save(Archive.empty(), Archive.empty().save(started));
    }

    @Test
    public void theClockIsVerifiedAfterTheBootChanged() throws Exception {
        runningMatchOnAnotherBoot();
        MatchActivity activity = launch();
        assertTrue(texts(activity).contains("Check match clock"));
        click(activity, "Verify clock");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) field(dialog.getWindow().getDecorView(), "Half elapsed minutes")).setText("12");
        ((EditText) field(dialog.getWindow().getDecorView(), "Seconds (0–59)")).setText("75");
        positive();
        assertEquals("Enter valid minutes and seconds.", String.valueOf(
                ((EditText) field(dialog.getWindow().getDecorView(), "Half elapsed minutes")).getError()));
        ((EditText) field(dialog.getWindow().getDecorView(), "Seconds (0–59)")).setText("30");
        positive();
        assertTrue(texts(activity).contains("12:30"));
        assertTrue(texts(activity).contains("Home +1"));
    }

    @Test
    public void theWearAppVerifiesTheClockOnItsOwnScreen() throws Exception {
        // With the watch hardware feature set, verification appears in the activity's own content
        // view instead of a dialog, and the MIRITRA text is not shown on that screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.type.watch", true);
        runningMatchOnAnotherBoot();
        MatchActivity activity = launch();
        click(activity, "Verify clock");
        assertTrue(texts(activity).contains("Use your backup timer’s elapsed time for this half."));
        android.view.View content = activity.findViewById(android.R.id.content);
        ((EditText) field(content, "Half elapsed minutes")).setText("3");
        ((EditText) field(content, "Seconds (0–59)")).setText("0");
        click(activity, "Use this time");
        assertTrue(texts(activity).contains("03:00"));
        assertFalse(texts(activity).contains("MIRITRA"));
    }

    @Test
    public void finishedMatchesAreListedReportedSharedAndCleared() {
        MatchActivity activity = launch();
        create(activity, "Hawks", "Owls", "30");
        click(activity, "Kick off");
        click(activity, "Home +1");
        click(activity, "Finish match");
        positive();
        click(activity, "Match history");
        assertTrue(texts(activity).contains("This phone"));
        click(activity, "Hawks 1–0 Owls");
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(report).getMessage().toString();
        // The report text is checked as the dialog message, and the same string must reach the
        // share intent. Confirming the report opens a chooser that wraps an intent whose
        // EXTRA_TEXT equals it exactly.
        assertTrue(text, text.startsWith("Hawks 1 – 0 Owls\nU12 · 30 minute halves\nHome kit: Blue · Away kit: Red\n"));
        assertTrue(text, text.contains("Half 1 0 min · Hawks · GOAL"));
        positive();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        click(activity, "Clear finished matches");
        positive();
        assertTrue(texts(activity).contains("No finished matches yet."));
    }

    @Test
    public void settingsAboutAndLinksStartWhatTheyName() {
        MatchActivity activity = launch();
        click(activity, "Settings");
        click(activity, "Weather watch · U.S.");
        assertEquals("com.miritra.phone.WeatherActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Assigned games");
        // Assigned games is opened with startActivityForResult, so it is read from the for-result
        // queue rather than getNextStartedActivity.
        assertEquals("com.miritra.phone.AssignmentsActivity",
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click(activity, "Garmin companion · preview");
        assertEquals("com.miritra.phone.GarminActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Beta feedback");
        assertEquals("https://refapp.example/beta?purpose=feedback", shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, "About & privacy");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Miritra · Development", shadowOf(about).getTitle().toString());
        // AlertDialog routes button clicks through a handler on the main looper, so the looper
        // must be idled before the mail intent appears.
        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@refapp.example?subject=Miritra%20support", mail.getDataString());
    }

    @Test
    public void aFreeLookAppliesAndPaidPacksStayLockedWithoutAKey() {
        MatchActivity activity = launch();
        click(activity, "Settings");
        click(activity, "Cosmetic packs");
        List<String> screen = texts(activity);
        assertTrue(screen.contains("Store setup is pending. Preview every look; all referee tools remain free."));
        // All three paid packs show a disabled Buy button while the store is unavailable, and the
        // look already in use shows a disabled Applied.
        assertEquals(3, screen.stream().filter("Buy pack · Unavailable"::equals).count());
        assertFalse(com.miritra.Screens.find(activity, "Buy pack · Unavailable").isEnabled());
        assertFalse(com.miritra.Screens.find(activity, "Applied").isEnabled());
        // The second "Apply" belongs to Sunset, after Ice Blue's "Applied".
        android.view.View sunset = activity.findViewById(android.R.id.content);
        java.util.ArrayList<android.view.View> applies = new java.util.ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so Applied is collected too, and
        // the exact-text filter drops it before clicking.
        sunset.findViewsWithText(applies, "Apply", android.view.View.FIND_VIEWS_WITH_TEXT);
        applies.stream().filter(view -> ((android.widget.TextView) view).getText().toString().equals("Apply"))
                .findFirst().get().performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(texts(activity).contains("Look applied on this device."));
        // The chosen look is stored under theme in the cosmetics preferences, which PlayShopTest
        // reads through the same key.
        assertEquals("sunset", activity.getSharedPreferences("cosmetics", 0).getString("theme", null));
        click(activity, "Back to Settings");
        click(activity, "Optional tip jar");
        assertFalse(com.miritra.Screens.find(activity, "Small thank-you · Unavailable").isEnabled());
    }

    @Test
    public void aSavedMatchAndTheLegacyArchiveSurviveARestart() throws Exception {
        File directory = RuntimeEnvironment.getApplication().getNoBackupFilesDir();
        Match legacy = Match.create("Rovers", "United", 10, 25, 5, false, 1_000L);
        // Only the legacy matches-v1.bin exists at first. Launching must load it and write
        // match-store-v1.bin. The legacy file is deleted before the second launch, so the running
        // first half can only come from the new store.
        Files.write(new File(directory, "matches-v1.bin").toPath(), Archive.empty().save(legacy).encode());
        ActivityController<MatchActivity> first = Robolectric.buildActivity(MatchActivity.class).setup();
        assertTrue(texts(first.get()).contains("Rovers  vs  United"));
        assertTrue(new File(directory, "match-store-v1.bin").exists());
        click(first.get(), "Kick off");
        first.pause().stop().destroy();
        new File(directory, "matches-v1.bin").delete();
        MatchActivity second = launch();
        assertTrue(texts(second).contains("Rovers  vs  United"));
        assertTrue(texts(second).contains("Half 1"));
    }
}
