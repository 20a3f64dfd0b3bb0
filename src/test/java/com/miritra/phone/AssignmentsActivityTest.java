/*
 * Runs the phone's assigned-games screen under Robolectric against a local AssignrServer,
 * installing AndroidKeyStoreProvider before any activity starts. browse presses the sign-in button
 * and requests the address from the browser intent without following the redirect. It returns that
 * redirect as the intent the app would receive, which tests hand back through newIntent. One test
 * goes from MatchActivity through sign-in and profile choice to a prefilled setup dialog, then
 * checks that the saved schedule shows without the server until Disconnect. The other checks that
 * a redirect with the wrong state is reported as cancelled.
 */
package com.miritra.phone;

import static com.miritra.Screens.click;
import static com.miritra.Screens.field;
import static com.miritra.Screens.texts;
import static com.miritra.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.miritra.stubs.AndroidKeyStoreProvider;
import com.miritra.stubs.AssignrServer;
import com.miritra.ui.MatchActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AssignmentsActivityTest {
    private AssignrServer server;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        server = new AssignrServer(0, Path.of("stubs/assignr.json"));
        System.setProperty("miritra.assignr.auth", server.address());
        System.setProperty("miritra.assignr.api", server.address());
    }

    @After
    public void stop() {
        server.stop();
    }

    private static boolean shows(Activity activity, String prefix) {
        // Game rows hold several lines, so they are matched by prefix.
        return texts(activity).stream().anyMatch(text -> text.startsWith(prefix));
    }

    /** Opens the browser at the sign-in address and follows it to the app's redirect. */
    private static Intent browse(Activity activity) throws Exception {
        click(activity, "Sign in with Assignr");
        // The sign-in button must start a VIEW intent for the browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // The redirect is not followed, so its Location, the app's own address carrying code and
        // state, can be delivered as an intent.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
    }

    @Test
    public void signInChooseAProfileAndPrefillTheSetupDialog() throws Exception {
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class).setup().get();
        click(match, "Settings");
        click(match, "Assigned games");
        // The screen is started from the intent MatchActivity asked a result for, so the result
        // can be handed back later.
        Intent request = shadowOf(match).getNextStartedActivityForResult().intent;
        ActivityController<AssignmentsActivity> controller =
                Robolectric.buildActivity(AssignmentsActivity.class, request).setup();
        AssignmentsActivity screen = controller.get();
        until(() -> texts(screen).contains("Not connected to Assignr"));
        // Delivering the redirect through newIntent completes sign-in, as returning from the
        // browser would.
        controller.newIntent(browse(screen));
        until(() -> texts(screen).contains("Choose your referee profile, then refresh assigned games."));
        assertTrue(texts(screen).contains("Casey Brooks"));
        // Picking the second profile loads its accepted games.
        click(screen, "Jordan Avery");
        until(() -> texts(screen).contains("Accepted games · Jordan Avery"));
        List<String> games = texts(screen).stream().filter(text -> text.contains(" vs ")).toList();
        assertEquals(3, games.size());
        // Each row shows the title, then the venue, then further lines.
        assertTrue(games.get(0).startsWith("Riverside U12 vs Hillcrest U12\nRiverside Park Field 1\n"));
        assertTrue(games.get(1).startsWith("Lakeside FC vs Northgate SC\n"));
        assertTrue(games.get(2).startsWith("Harbor City vs Away team TBD\n"));
        File sealed = new File(screen.getNoBackupFilesDir(), "assignr-credentials-v1.bin");
        // ISO-8859-1 maps every byte to one character, so binary content reads without decoding
        // errors.
        String stored = new String(Files.readAllBytes(sealed.toPath()), "ISO-8859-1");
        // None of the credential field names appear in the file's bytes.
        assertFalse(stored.contains("access") || stored.contains("refresh") || stored.contains("binding"));

        // A game with no away team shows a message and leaves the screen open.
        click(screen, games.get(2));
        assertTrue(texts(screen).contains("This game has no team names to prefill. Create the match with New match instead."));
        click(screen, games.get(1));
        // A complete game closes the screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result is passed back by hand, after which MatchActivity shows its setup dialog with
        // both team fields filled.
        shadowOf(match).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lakeside FC", ((EditText) field(setup.getWindow().getDecorView(), "Home team")).getText().toString());
        assertEquals("Northgate SC", ((EditText) field(setup.getWindow().getDecorView(), "Away team")).getText().toString());

        // Recreated with no server: the saved schedule still shows, until Disconnect clears it.
        server.stop();
        // Built without the request intent and with no server running, the screen reads the saved
        // schedule.
        AssignmentsActivity again = Robolectric.buildActivity(AssignmentsActivity.class).setup().get();
        until(() -> shows(again, "Lakeside FC vs Northgate SC"));
        click(again, "Disconnect Assignr");
        until(() -> texts(again).contains("Disconnected on this phone. Recorded matches are unchanged."));
        assertFalse(shows(again, "Lakeside FC"));
        // Disconnect also deletes the sealed credentials file.
        assertFalse(sealed.exists());
        // A new server gives stop in @After something running to shut down.
        server = new AssignrServer(0, Path.of("stubs/assignr.json"));
    }

    @Test
    public void aCancelledSignInSaysSo() throws Exception {
        ActivityController<AssignmentsActivity> controller = Robolectric.buildActivity(AssignmentsActivity.class).setup();
        until(() -> texts(controller.get()).contains("Sign in with Assignr"));
        Intent redirect = browse(controller.get());
        // Replacing the state parameter makes the redirect no longer match the sign-in that
        // started it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect.getDataString()
                .replaceAll("state=[^&]*", "state=forged"))));
        until(() -> texts(controller.get()).contains("Assignr sign-in was cancelled."));
        // The screen falls back to the not-connected state.
        assertTrue(texts(controller.get()).contains("Not connected to Assignr"));
    }
}
