/*
 * Tests the Assignr sign-in client, the repository that saves credentials and schedules, and the
 * page and schedule parsing in AssignrData. Before each test, start runs an AssignrServer on a
 * free port from stubs/assignr.json and points the miritra.assignr.auth and miritra.assignr.api
 * properties at it. stop shuts that server down, so a test that stops the server itself must start
 * a new one before it returns. code goes through the browser's sign-in without a browser and
 * returns the authorization code, and reason turns a call into the Failure reason it raises. page,
 * game and slot build the JSON envelopes that AssignrData parses.
 */
package com.miritra.core.assignr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miritra.stubs.AssignrServer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AssignrTest {
    /**
     * Used both for the schedule request and for the expected window start, so the two agree in
     * whatever zone the machine runs.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private AssignrServer server;
    /**
     * Created before start sets the system properties. statusCodesBecomeReasons changes
     * miritra.assignr.api after construction and still expects the new address, so the client
     * reads the properties each time it sends a request.
     */
    private final AssignrClient client = new AssignrClient();

    /** The storage, in memory. */
    private static final class Memory implements AssignrRepository.Storage {
        String credentials, schedule;

        @Override public String readCredentials() { return credentials; }
        @Override public void credentials(String json) { credentials = json; }
        @Override public String readSchedule() { return schedule; }
        @Override public void schedule(String json) { schedule = json; }
        /**
         * Clears both fields. The repository test also writes credentials straight into this class
         * to make the saved connection unreadable.
         */
        @Override public void disconnect() { credentials = schedule = null; }
    }

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, and address() then gives the base address the
        // client must use.
        server = new AssignrServer(0, Path.of("stubs/assignr.json"));
        System.setProperty("miritra.assignr.auth", server.address());
        System.setProperty("miritra.assignr.api", server.address());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in the way the browser does and gives the code the redirect carries. */
    private String code(String verifier) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(client.authorizeUrl(verifier, "s")).openConnection();
        // The redirect is not followed, so the Location header, which points at the app's REDIRECT
        // address, can be read directly.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        assertTrue(location, location.startsWith(AssignrClient.REDIRECT + "?code=") && location.endsWith("&state=s"));
        // The code lies between "code=" (five characters) and the first '&'. For a Location ending
        // "?code=abc&state=s" this gives "abc".
        return location.substring(location.indexOf("code=") + 5, location.indexOf('&'));
    }

    /**
     * Returns the Failure reason a call raises, or null when the call completes. Any other
     * exception becomes an AssertionError, so an unexpected error fails the test instead of
     * passing as a missing reason.
     */
    private static AssignrClient.Reason reason(ThrowingRunnable call) {
        try {
            call.run();
        } catch (AssignrClient.Failure failure) {
            return failure.reason;
        } catch (Exception other) {
            throw new AssertionError(other);
        }
        return null;
    }

    /**
     * Lets the lambdas passed to reason throw checked exceptions, which Runnable does not allow.
     */
    private interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void theStandInSignsInListsProfilesAndTheAcceptedPublishedGamesInTheWindow() throws Exception {
        // The same 43-character verifier must be given to both code and exchange.
        String verifier = "v".repeat(43);
        String code = code(verifier);
        // code(verifier) runs inside the lambda, so this fetches a second, unused code and pairs
        // it with a verifier that did not start that sign-in; exchange must refuse it.
        assertEquals(AssignrClient.Reason.SIGN_IN, reason(() -> client.exchange(code(verifier), "wrong" + verifier)));
        AssignrClient.Credentials credentials = client.exchange(code, verifier);
        // The first code has just been redeemed, so exchanging it a second time must fail with
        // SIGN_IN.
        assertEquals(AssignrClient.Reason.SIGN_IN, reason(() -> client.exchange(code, verifier)));
        assertEquals(credentials, AssignrClient.Credentials.parse(credentials.json()));
        assertEquals(List.of("Casey Brooks", "Jordan Avery"),
                client.profiles(credentials.access()).stream().map(AssignrData.Profile::name).toList());
        AssignrData.Snapshot snapshot = client.schedule(101, credentials.access(), System.currentTimeMillis(), ZONE);
        assertEquals(List.of(1L, 2L, 8L), snapshot.games().stream().map(AssignrData.Game::id).toList());
        // The window starts at local midnight of today, not at the current time. A call made at
        // 15:20 local time gives from as 00:00 of the same day.
        assertEquals(Instant.now().atZone(ZONE).toLocalDate().atStartOfDay(ZONE).toInstant().toEpochMilli(), snapshot.from());
        // Refreshing issues new tokens but must carry over the same binding.
        AssignrClient.Credentials renewed = client.refresh(credentials);
        assertEquals(credentials.binding(), renewed.binding());
        // After expireTokens, even the access token issued by the refresh is refused with SIGN_IN.
        server.expireTokens();
        assertEquals(AssignrClient.Reason.SIGN_IN, reason(() -> client.profiles(renewed.access())));
    }

    @Test
    public void theRepositoryRefreshesOnceAfterSignInFailsAndReportsWhatWentWrong() throws Exception {
        // Memory lets the test read, and later corrupt, what the repository saves without touching
        // files.
        Memory storage = new Memory();
        AssignrRepository repository = new AssignrRepository(storage, client);
        String verifier = "w".repeat(43);
        repository.connect(code(verifier), verifier);
        // A successful connect leaves the repository waiting for a profile choice.
        assertEquals("Choose your referee profile, then refresh assigned games.", repository.message);
        // Expiring the tokens first forces refresh through its single refresh-and-retry path.
        // Games 2 and 7 for profile 102 show that the retried call succeeded.
        server.expireTokens();
        repository.refresh(102);
        assertEquals(List.of(2L, 7L), repository.saved.snapshot().games().stream().map(AssignrData.Game::id).toList());
        // A second repository over the same storage must restore the chosen profile and the saved
        // snapshot.
        AssignrRepository reopened = new AssignrRepository(storage, client);
        assertEquals(102, reopened.selected);
        assertEquals(repository.saved.snapshot(), reopened.saved.snapshot());
        // With the server gone the refresh fails with NETWORK, and report turns that failure into
        // a message saying the saved schedule is kept.
        server.stop();
        AssignrClient.Failure failure = assertThrows(AssignrClient.Failure.class, () -> reopened.refresh(102));
        assertEquals(AssignrClient.Reason.NETWORK, failure.reason);
        reopened.report(failure);
        assertEquals("Could not connect to Assignr. Your saved schedule has been kept.", reopened.message);
        // An IllegalStateException is reported as a failed save, and a SIGN_IN failure sets
        // needsSignIn.
        reopened.report(new IllegalStateException());
        assertEquals("Could not save the Assignr change. Your previous saved data is kept. Try again.", reopened.message);
        reopened.report(new AssignrClient.Failure(AssignrClient.Reason.SIGN_IN));
        assertTrue(reopened.needsSignIn);
        // Unparseable saved credentials do not make the constructor throw; they leave a message
        // instead.
        storage.credentials = "{broken";
        assertEquals("Could not read the saved Assignr connection. Recorded matches are unaffected.",
                new AssignrRepository(storage, client).message);
        // The server was stopped above, so a new one is started for stop in @After to shut down.
        server = new AssignrServer(0, Path.of("stubs/assignr.json"));
    }

    @Test
    public void statusCodesBecomeReasons() throws Exception {
        // Single-element arrays let the handler lambda read values that the test changes between
        // calls.
        int[] status = {0};
        String[] body = {""};
        HttpServer fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fixed.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes();
            // A length of -1 sends the headers with no body, which the bare status cases use;
            // otherwise the exact length is declared.
            exchange.sendResponseHeaders(status[0], bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixed.start();
        // Only the api address is moved, because profiles needs no sign-in server.
        System.setProperty("miritra.assignr.api", "http://127.0.0.1:" + fixed.getAddress().getPort());
        try {
            // The handler sends no body for these statuses, so each Reason depends on the status
            // code alone.
            Object[][] cases = {{401, AssignrClient.Reason.SIGN_IN}, {429, AssignrClient.Reason.RATE_LIMIT},
                    {503, AssignrClient.Reason.NETWORK}, {404, AssignrClient.Reason.INVALID}};
            for (Object[] item : cases) {
                status[0] = (Integer) item[0];
                assertEquals(item[1], reason(() -> client.profiles("token")));
            }
            status[0] = 200;
            body[0] = "not json";
            assertEquals(AssignrClient.Reason.INVALID, reason(() -> client.profiles("token")));
            // A 200 with well-formed JSON is still INVALID when the page claims 3 records but its
            // users list is empty.
            body[0] = page(3, 50, 1, 1, "users", new JSONArray()).toString();
            assertEquals(AssignrClient.Reason.INVALID, reason(() -> client.profiles("token")));
        } finally {
            fixed.stop(0);
        }
    }

    /**
     * Builds the paged envelope the API returns: page metadata plus the items embedded under key.
     */
    private static JSONObject page(int records, int limit, int index, int pages, String key, JSONArray items) throws Exception {
        return new JSONObject().put("page", new JSONObject().put("records", records).put("limit", limit)
                .put("current_page", index).put("pages", pages)).put("_embedded", new JSONObject().put(key, items));
    }

    /**
     * Every game has the same start, a ninety-minute end, an empty away team and one assignment
     * slot, so tests vary only the flags and the slot.
     */
    private static JSONObject game(long id, boolean published, boolean cancelled, JSONObject slot) throws Exception {
        return new JSONObject().put("id", id).put("published", published).put("cancelled", cancelled)
                .put("home_team", "Home " + id).put("away_team", "").put("start_time", "2026-12-20T10:00:00Z")
                .put("end_time", "2026-12-20T11:30:00Z").put("_embedded", new JSONObject()
                        .put("assignments", new JSONArray().put(slot)).put("venue", new JSONObject().put("name", "Field")));
    }

    /**
     * A null official leaves out the embedded official, which gives a slot with no id to match
     * against.
     */
    private static JSONObject slot(Long official, boolean assigned, boolean accepted, boolean declined) throws Exception {
        JSONObject slot = new JSONObject().put("assigned", assigned).put("accepted", accepted).put("declined", declined);
        return official == null ? slot : slot.put("_embedded", new JSONObject().put("official", new JSONObject().put("id", official)));
    }

    @Test
    public void pagingAndScheduleRulesAreChecked() throws Exception {
        JSONArray two = new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject().put("id", 2));
        // 101 records at 50 per page need 3 pages, so a page that claims 2 is refused.
        assertThrows(IllegalArgumentException.class, () -> AssignrData.page(page(101, 50, 1, 2, "users", two)));
        // A limit of 51 is refused even though the counts are consistent.
        assertThrows(IllegalArgumentException.class, () -> AssignrData.page(page(10, 51, 1, 1, "users", two)));
        // current_page 3 is past the 2 pages claimed.
        assertThrows(IllegalArgumentException.class, () -> AssignrData.page(page(10, 5, 3, 2, "users", two)));
        // An empty result with zero pages is accepted, even though current_page 1 is greater than
        // pages 0.
        assertEquals(new AssignrData.Paging(0, 0, 1, 50), AssignrData.page(page(0, 50, 1, 0, "users", new JSONArray())));
        // One page of a two-page result is not enough; the set must hold every page.
        assertThrows(IllegalArgumentException.class, () -> AssignrData.validatePages(List.of(page(3, 2, 1, 2, "users", two)), "users"));
        // Two copies of page 1 are refused because page 2 is missing.
        assertThrows(IllegalArgumentException.class, () -> AssignrData.validatePages(
                List.of(page(4, 2, 1, 2, "users", two), page(4, 2, 1, 2, "users", two)), "users"));
        // Pages may arrive in any order. Here page 2 comes first and holds the third of 3 records
        // at 2 per page.
        AssignrData.validatePages(List.of(page(3, 2, 2, 2, "users", new JSONArray().put(1)), page(3, 2, 1, 2, "users", two)), "users");

        long from = Instant.parse("2026-12-15T00:00:00Z").toEpochMilli();
        // 86,400,000 ms is one day, so to falls thirty days after from.
        long to = from + 30L * 86_400_000L;
        // Only game 1 should survive. Game 2 is unpublished, 3 is cancelled, 4 is declined, 5 is
        // assigned to official 8 rather than 7, and 6 is not accepted.
        JSONArray games = new JSONArray().put(game(1, true, false, slot(7L, true, true, false)))
                .put(game(2, false, false, slot(7L, true, true, false)))
                .put(game(3, true, true, slot(7L, true, true, false)))
                .put(game(4, true, false, slot(7L, true, true, true)))
                .put(game(5, true, false, slot(8L, true, true, false)))
                .put(game(6, true, false, slot(7L, true, false, false)));
        AssignrData.Snapshot snapshot = AssignrData.schedule(List.of(page(6, 50, 1, 1, "games", games)), 7, from, to, from);
        assertEquals(1, snapshot.games().size());
        assertEquals("Home 1 vs Away team TBD", snapshot.games().get(0).title());
        // The empty away team produces the TBD title and also blocks prefilling, because there is
        // no away name to copy.
        assertTrue(!snapshot.games().get(0).canPrefill());
        assertEquals(snapshot, AssignrData.decode(AssignrData.encode(snapshot)));
        // A slot with no official id makes the whole schedule invalid; it is not just skipped.
        JSONArray unnamed = new JSONArray().put(game(1, true, false, slot(null, true, true, false)));
        assertThrows(IllegalArgumentException.class, () -> AssignrData.schedule(
                List.of(page(1, 50, 1, 1, "games", unnamed)), 7, from, to, from));
        // The games start within the first thirty days, so a one-second window beginning at to
        // keeps none of them.
        assertTrue(AssignrData.schedule(List.of(page(6, 50, 1, 1, "games", games)), 7, to, to + 1000, from).games().isEmpty());
        // A window of 201 days is refused when the snapshot is built.
        assertThrows(IllegalArgumentException.class, () -> new AssignrData.Snapshot(7, from, from + 201L * 86_400_000L, from, List.of()));

        // The game runs from 19:00 to 21:00 UTC. It is still visible for review at 23:00, two
        // hours after its end, but not at 00:30 the next day.
        AssignrData.Game evening = new AssignrData.Game(1, "Evening", "", Instant.parse("2026-12-15T19:00:00Z").toEpochMilli(),
                Instant.parse("2026-12-15T21:00:00Z").toEpochMilli());
        ZoneId utc = ZoneId.of("UTC");
        assertTrue(AssignrData.visibleForReview(evening, Instant.parse("2026-12-15T23:00:00Z").toEpochMilli(), utc));
        assertTrue(!AssignrData.visibleForReview(evening, Instant.parse("2026-12-16T00:30:00Z").toEpochMilli(), utc));
    }
}
