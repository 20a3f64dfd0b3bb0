/*
 * Holds the Assignr connection state: credentials, loaded referee profiles, the selected profile
 * id, the last saved schedule, and the message and flags read from its public fields. The
 * constructor restores credentials and a schedule from Storage, keeping the schedule only when its
 * binding matches the credentials. connect and refresh both end in load, which picks a profile,
 * fetches the schedule and persists it. API calls go through authorized, which refreshes the token
 * when it nears expiry and retries once after a sign-in failure. Callers pass any thrown exception
 * to report, which turns it into a message.
 */
package com.miritra.core.assignr;

import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssignrRepository {
    private final Storage storage;
    private final AssignrClient api;
    /**
     * A null value means not connected; both access and connected depend on it.
     */
    private AssignrClient.Credentials credentials;

    public List<AssignrData.Profile> profiles = Collections.emptyList();
    public long selected;
    public Saved saved;
    public boolean needsSignIn;
    public boolean hasStoredData;
    public String message;

    public AssignrRepository(Storage storage, AssignrClient api) {
        this.storage = storage;
        this.api = api;
        try {
            String credentialsText = storage.readCredentials();
            String scheduleText = storage.readSchedule();
            // Either stored text counts as stored data, even if it later fails to parse.
            hasStoredData = credentialsText != null || scheduleText != null;
            if (credentialsText != null) {
                credentials = AssignrClient.Credentials.parse(new JSONObject(credentialsText));
            }
            if (credentials != null && scheduleText != null) {
                Saved parsed = Saved.parse(scheduleText);
                // A schedule stored under a different binding is ignored, leaving saved null and
                // selected at 0.
                if (parsed.binding().equals(credentials.binding())) {
                    saved = parsed;
                    selected = parsed.profile().id();
                }
            }
        } catch (Exception e) {
            // Unreadable saved state still counts as stored data.
            hasStoredData = true;
            message = "Could not read the saved Assignr connection. Recorded matches are unaffected.";
        }
    }

    public boolean connected() {
        return credentials != null;
    }

    public void connect(String code, String verifier) throws Exception {
        // The exchange and the profile fetch finish before anything is written, so a failure there
        // leaves storage and fields unchanged.
        AssignrClient.Credentials next = api.exchange(code, verifier);
        List<AssignrData.Profile> loaded = api.profiles(next.access());
        // Credentials are persisted before any field changes, so a storage failure keeps the
        // previous in-memory state.
        storage.credentials(next.json().toString());
        credentials = next;
        // Clearing the selection makes load pick the only profile, or ask the user to choose one.
        saved = null;
        selected = 0;
        profiles = loaded;
        needsSignIn = false;
        hasStoredData = true;
        load();
    }

    public void refresh(long requestedProfile) throws Exception {
        // If the profile fetch throws, both profiles and selected keep their previous values.
        profiles = authorized(api::profiles);
        selected = requestedProfile;
        load();
    }

    private void load() throws Exception {
        if (profiles.isEmpty()) {
            message = "No referee profiles are available for this Assignr account.";
            return;
        }
        // An unknown selection is replaced automatically only when exactly one profile exists;
        // otherwise load stops here without fetching.
        if (profiles.stream().noneMatch(profile -> profile.id() == selected)) {
            if (profiles.size() == 1) {
                selected = profiles.get(0).id();
            } else {
                selected = 0;
                message = "Choose your referee profile, then refresh assigned games.";
                return;
            }
        }
        AssignrData.Profile profile = profiles.stream()
                .filter(candidate -> candidate.id() == selected)
                .findFirst()
                .orElseThrow();
        // The schedule window is computed from the current time and the device's default zone.
        AssignrData.Snapshot schedule = authorized(token -> api.schedule(
                profile.id(), token, System.currentTimeMillis(), ZoneId.systemDefault()));
        Saved next = new Saved(credentials.binding(), profile, schedule);
        // Written to storage before saved is replaced, so a failed write keeps the previous
        // schedule in memory.
        storage.schedule(next.json().toString());
        saved = next;
        hasStoredData = true;
        needsSignIn = false;
        message = "Assignr schedule refreshed. Only your accepted, published games are included.";
    }

    /**
     * Only a SIGN_IN failure triggers a forced token refresh and one retry; other failures, and a
     * failure on the retry, propagate.
     */
    private <T> T authorized(Operation<T> operation) throws Exception {
        String access = access(false);
        try {
            return operation.run(access);
        } catch (AssignrClient.Failure failure) {
            if (failure.reason != AssignrClient.Reason.SIGN_IN) throw failure;
        }
        return operation.run(access(true));
    }

    private String access(boolean force) throws Exception {
        AssignrClient.Credentials current = credentials;
        if (current == null) throw new AssignrClient.Failure(AssignrClient.Reason.SIGN_IN);
        // Refreshes when fewer than 60 seconds remain, for example a token expiring in 30 seconds,
        // or whenever force is set.
        if (force || current.expires() - System.currentTimeMillis() < 60_000L) {
            AssignrClient.Credentials refreshed = api.refresh(credentials);
            // The new credentials are stored before replacing the in-memory ones, so a failed
            // write keeps the old token.
            storage.credentials(refreshed.json().toString());
            credentials = refreshed;
        }
        return credentials.access();
    }

    public void disconnect() throws Exception {
        // In-memory state is cleared before touching storage, so the session is disconnected even
        // if cleanup fails.
        credentials = null;
        saved = null;
        profiles = Collections.emptyList();
        selected = 0;
        needsSignIn = false;
        try {
            storage.disconnect();
            hasStoredData = false;
            message = "Disconnected on this phone. Recorded matches are unchanged.";
        } catch (Exception e) {
            // Local tokens are forgotten for this session either way; stored
            // data may remain if durable cleanup failed.
            hasStoredData = true;
            throw new AssignrClient.Failure(AssignrClient.Reason.DISCONNECT);
        }
    }

    public void report(Exception error) {
        // Any exception that is not an AssignrClient.Failure is reported as a storage error.
        AssignrClient.Reason reason = error instanceof AssignrClient.Failure failure
                ? failure.reason : AssignrClient.Reason.STORAGE;
        if (reason == AssignrClient.Reason.SIGN_IN) needsSignIn = true;
        message = switch (reason) {
            case CANCELLED -> "Assignr sign-in was cancelled.";
            case NETWORK -> "Could not connect to Assignr. Your saved schedule has been kept.";
            case RATE_LIMIT -> "Assignr is receiving too many requests. Try again later.";
            case SIGN_IN -> "Sign in to Assignr again to refresh your schedule.";
            case INVALID -> "Assignr returned an unexpected response. Your saved schedule has been kept.";
            case STORAGE -> "Could not save the Assignr change. Your previous saved data is kept. Try again.";
            case DISCONNECT -> "Could not finish disconnecting. Try again to remove the saved connection and schedule.";
        };
    }

    private interface Operation<T> {
        T run(String accessToken) throws Exception;
    }

    public record Saved(String binding, AssignrData.Profile profile, AssignrData.Snapshot snapshot) {
        public Saved {
            // Throws IllegalArgumentException unless binding is a valid UUID string.
            UUID.fromString(binding);
            // The saved profile must match the official the snapshot was built for.
            if (profile.id() != snapshot.official()) throw AssignrData.invalid();
        }

        public JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("binding", binding)
                    .put("profile", new JSONObject().put("id", profile.id()).put("name", profile.name()))
                    .put("snapshot", AssignrData.encode(snapshot));
        }

        public static Saved parse(String text) throws JSONException {
            JSONObject object = new JSONObject(text);
            JSONObject profile = object.getJSONObject("profile");
            // Reconstructs through the record constructors, so stored data passes the same checks
            // as fresh API data.
            return new Saved(object.getString("binding"),
                    new AssignrData.Profile(AssignrData.number(profile, "id"), profile.getString("name")),
                    AssignrData.decode(object.getJSONObject("snapshot")));
        }
    }

    /**
     * Persists credentials and the schedule as JSON text; the constructor treats a null read as
     * nothing stored.
     */
    public interface Storage {
        String readCredentials() throws Exception;
        void credentials(String json) throws Exception;
        String readSchedule() throws Exception;
        void schedule(String json) throws Exception;
        void disconnect() throws Exception;
    }
}
