/*
 * Phone screen that connects to Assignr, lists the official's accepted games and returns a picked
 * game's team names to its caller. Each repository action is wrapped as a Job and run by work on a
 * shared single-thread executor; busy blocks a second job and disables buttons, and the completion
 * posted to the main thread stores the repository, clears busy and redraws. Sign-in opens the
 * browser with a new PKCE verifier and state; the redirect arrives through onCreate or
 * onNewIntent, and redirect checks the state and turns the code into a connect job. The verifier
 * and state survive recreation through the saved instance bundle.
 */
package com.miritra.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;

import com.miritra.core.assignr.AssignrClient;
import com.miritra.core.assignr.AssignrData;
import com.miritra.core.assignr.AssignrRepository;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Assigned games from Assignr. Repository work runs on one background thread; the screen reads
 * the repository only while no job is running, after the job's result is posted back.
 */
public final class AssignmentsActivity extends Activity {
    /**
     * Static, so it outlives any one screen; jobs from a recreated screen queue behind earlier
     * ones on the same thread.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AssignrClient client = new AssignrClient();
    private AssignrRepository repository;
    private Column screen;
    /**
     * True from the moment work starts a job until its posted result is handled.
     */
    private boolean busy;
    /**
     * A one-off message, cleared whenever a new job starts.
     */
    private String notice;
    /** The PKCE verifier and state of the sign-in now open in the browser. */
    private String verifier;
    private String state;

    private interface Job { void run(AssignrRepository repository) throws Exception; }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restored before the redirect is handled, because redirect reads them.
        if (saved != null) {
            verifier = saved.getString("verifier");
            state = saved.getString("state");
        }
        // With no redirect this runs an empty job, which still creates the repository on the
        // worker thread.
        work(redirect(getIntent()));
    }

    /** The sign-in redirect comes back to this open screen, so its result still reaches the caller. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the redirect just received.
        setIntent(intent);
        work(redirect(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("verifier", verifier);
        out.putString("state", state);
    }

    private Job redirect(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // Anything other than a VIEW intent with data becomes an empty job.
        if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return repository -> { };
        String code = uri.getQueryParameter("code");
        // Kept before the field is cleared so the connect job still receives it.
        String pendingVerifier = verifier;
        boolean matches = state != null && state.equals(uri.getQueryParameter("state"));
        // Cleared before the check, so a replayed redirect finds state null and is refused.
        verifier = null;
        state = null;
        // An error parameter, a missing code or a state mismatch becomes a job that fails with
        // CANCELLED, which then goes to report.
        if (uri.getQueryParameter("error") != null || code == null || !matches) {
            return repository -> { throw new AssignrClient.Failure(AssignrClient.Reason.CANCELLED); };
        }
        return repository -> repository.connect(code, pendingVerifier);
    }

    private void work(Job job) {
        // A job asked for while another runs is dropped, not queued.
        if (busy || isDestroyed() || isFinishing()) return;
        busy = true;
        notice = null;
        // Read on the main thread; the first job builds the repository on the worker thread
        // instead.
        AssignrRepository previous = repository;
        // The application context is captured so the storage does not hold this activity.
        Context app = getApplicationContext();
        WORK.execute(() -> {
            AssignrRepository current = previous != null ? previous
                    : new AssignrRepository(new AssignrStorage(app), client);
            try {
                job.run(current);
            } catch (Exception error) {
                // Every failure is handed to the repository's report, and draw shows its message
                // afterwards.
                current.report(error);
            }
            // The repository and busy are only changed on the main thread.
            main.post(() -> {
                repository = current;
                busy = false;
                draw();
            });
        });
        // Draws the working state at once, before the job ends.
        draw();
    }

    private void text(String value, int sp, boolean bold) {
        screen.text(value, sp, bold);
    }

    private Button button(String label, Runnable action) {
        Button button = screen.button(label, action);
        // Every button is disabled while a job runs.
        button.setEnabled(!busy);
        return button;
    }

    private void draw() {
        if (isFinishing() || isDestroyed()) return;
        screen = new Column(this);
        text("Assigned games", 28, true);
        // Before the first job finishes, repository is still null, so only the working text is
        // shown.
        if (busy || repository == null) {
            text("Working with Assignr…", 16, false);
            button("Back to Settings", this::finish);
            return;
        }
        if (repository.message != null) text(repository.message, 16, false);
        if (notice != null) text(notice, 16, false);
        boolean connected = repository.connected();
        text(connected ? "Connected to Assignr" : "Not connected to Assignr", 18, true);
        if (!connected || repository.needsSignIn) button("Sign in with Assignr", this::signIn);
        // The profile choice appears only when the account has more than one profile.
        if (connected && repository.profiles.size() > 1) {
            text("Referee profile", 16, true);
            for (AssignrData.Profile profile : repository.profiles) {
                long id = profile.id();
                button((id == repository.selected ? "✓ " : "") + profile.name(),
                        () -> work(current -> current.refresh(id)));
            }
        }
        if (connected) {
            // Taken at draw time, so the button refreshes the profile selected when it was drawn.
            long selected = repository.selected;
            button("Refresh assigned games", () -> work(current -> current.refresh(selected)));
        }
        AssignrRepository.Saved saved = repository.saved;
        if (saved != null) {
            text("Accepted games · " + saved.profile().name(), 16, true);
            long now = System.currentTimeMillis();
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            int shown = 0;
            for (AssignrData.Game game : saved.snapshot().games()) {
                // Games that visibleForReview rejects are skipped and not counted in shown.
                if (!AssignrData.visibleForReview(game, now, ZoneId.systemDefault())) continue;
                shown++;
                button(game.title() + (game.location().isEmpty() ? "" : "\n" + game.location())
                        + "\n" + format.format(new Date(game.start())), () -> pick(game));
            }
            if (shown == 0) text("No upcoming accepted games.", 16, false);
        }
        // Disconnect stays available when stored data remains even though the connection is gone.
        if (connected || repository.hasStoredData) {
            button("Disconnect Assignr", () -> work(AssignrRepository::disconnect));
        }
        text("Only accepted, published games are shown. Choosing one fills in a new match; kickoff stays manual.", 14, false);
        button("Back to Settings", this::finish);
    }

    private void pick(AssignrData.Game game) {
        // A game without prefillable team names stays on this screen with a notice.
        if (!game.canPrefill()) {
            notice = "This game has no team names to prefill. Create the match with New match instead.";
            draw();
            return;
        }
        // The caller reads the team names from the assignr.home and assignr.away extras.
        setResult(RESULT_OK, new Intent().putExtra("assignr.home", game.home())
                .putExtra("assignr.away", game.away()));
        finish();
    }

    private void signIn() {
        // 32 random bytes give a 43-character verifier; 16 bytes give a 22-character state.
        verifier = random(32);
        state = random(16);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(client.authorizeUrl(verifier, state))));
        } catch (ActivityNotFoundException unavailable) {
            notice = "Install or enable a web browser to sign in to Assignr.";
            draw();
        } catch (Exception error) {
            // Other failures, such as building the address, go through the repository's report
            // like job failures.
            repository.report(error);
            draw();
        }
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        // URL-safe, unpadded and unwrapped, so the text goes into a query without further
        // encoding.
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
