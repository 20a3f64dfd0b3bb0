/*
 * Signs an official in to Assignr through OAuth with PKCE, refreshes the tokens, and reads paged
 * user and game lists from its API. authorizeUrl builds the browser address from a verifier and a
 * state; exchange turns the returned code into Credentials with a new binding, and refresh keeps
 * that binding. profiles and schedule collect every page through pages, which makes one request
 * call per page, and hand the JSON to AssignrData for parsing. Every HTTP, IO or parse failure
 * reaches the caller as a Failure whose Reason says whether to retry, wait or sign in again.
 */
package com.miritra.core.assignr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Assignr's OAuth sign-in with PKCE and its paged referee API. */
public final class AssignrClient {
    /** Assignr's hosts and client id are settings; runs and tests point them elsewhere. */
    private static String auth() { return System.getProperty("miritra.assignr.auth", "https://app.assignr.com"); }
    private static String api() { return System.getProperty("miritra.assignr.api", "https://api.assignr.com"); }
    private static String clientId() { return System.getProperty("miritra.assignr.client", "YOUR_ASSIGNR_CLIENT_ID"); }
    public static final String REDIRECT = "miritra://assignr/callback";
    /**
     * Items asked for per page; at 50, a list of 120 items takes pages 1, 2 and 3.
     */
    private static final int PAGE_LIMIT = 50;
    /**
     * Cap on one response body, 1 MiB; read throws INVALID once a body grows past it.
     */
    private static final int MAX_BODY = 1024 * 1024;
    /** AssignrData's 200-day limit. */
    private static final long WINDOW_MS = 200L * 24 * 60 * 60 * 1_000;

    /**
     * request and token raise NETWORK, RATE_LIMIT, SIGN_IN and INVALID; AssignmentsActivity raises
     * CANCELLED for a refused or mismatched redirect.
     */
    public enum Reason { CANCELLED, NETWORK, RATE_LIMIT, SIGN_IN, INVALID, STORAGE, DISCONNECT }

    public static final class Failure extends Exception {
        public final Reason reason;

        public Failure(Reason reason) {
            // The message is just the reason's name, such as "RATE_LIMIT".
            super(reason.name());
            this.reason = reason;
        }
    }

    /**
     * binding is a new UUID for each sign-in, kept by every refresh, so a saved schedule belongs to
     * one connection.
     */
    public record Credentials(String access, String refresh, long expires, String binding) {
        public Credentials {
            // A blank token or an expiry of zero or less is refused with whatever
            // AssignrData.invalid() returns.
            if (access == null || access.isBlank() || refresh == null || refresh.isBlank()
                    || expires <= 0) throw AssignrData.invalid();
            // The result is discarded; the call only throws when binding is null or is not UUID
            // text.
            UUID.fromString(binding);
        }

        public JSONObject json() throws JSONException {
            return new JSONObject().put("access", access).put("refresh", refresh)
                    .put("expires", expires).put("binding", binding);
        }

        public static Credentials parse(JSONObject object) throws JSONException {
            // Parsing goes through the constructor, so stored credentials get the same checks as
            // new ones.
            return new Credentials(object.getString("access"), object.getString("refresh"),
                    AssignrData.number(object, "expires"), object.getString("binding"));
        }
    }

    /** The address that opens Assignr's sign-in for a PKCE S256 challenge and a state. */
    public String authorizeUrl(String verifier, String state) throws Exception {
        // The challenge is unpadded base64url, so it goes into the query without encoding; the
        // same verifier must later be passed to exchange.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        // The state comes back on the redirect, and the caller compares it with the one it kept.
        return auth() + "/oauth/authorize?response_type=code&client_id=" + encode(clientId())
                + "&redirect_uri=" + encode(REDIRECT) + "&scope=read&state=" + encode(state)
                + "&code_challenge=" + challenge + "&code_challenge_method=S256";
    }

    public Credentials exchange(String code, String verifier) throws Failure {
        // Each sign-in draws a new random binding, so a schedule saved under an earlier connection
        // no longer matches.
        return token("grant_type=authorization_code&code=" + encode(code) + "&redirect_uri="
                + encode(REDIRECT) + "&client_id=" + encode(clientId()) + "&code_verifier="
                + encode(verifier), null, UUID.randomUUID().toString());
    }

    public Credentials refresh(Credentials credentials) throws Failure {
        // The old refresh token goes in as the fallback, and the binding is carried over
        // unchanged.
        return token("grant_type=refresh_token&refresh_token=" + encode(credentials.refresh())
                + "&client_id=" + encode(clientId()), credentials.refresh(), credentials.binding());
    }

    private Credentials token(String form, String previousRefresh, String binding) throws Failure {
        JSONObject answer = request(auth() + "/oauth/token", form, null);
        try {
            // When the answer has no refresh_token, the previous one stays in use.
            String refresh = answer.optString("refresh_token", previousRefresh);
            // expires is absolute milliseconds: expires_in 3600 at clock time T gives T +
            // 3,600,000.
            return new Credentials(answer.getString("access_token"), refresh,
                    System.currentTimeMillis() + AssignrData.number(answer, "expires_in") * 1_000L,
                    binding);
        } catch (JSONException | RuntimeException error) {
            // A missing field, or a value the Credentials constructor rejects, both count as an
            // invalid answer.
            throw new Failure(Reason.INVALID);
        }
    }

    public List<AssignrData.Profile> profiles(String access) throws Failure {
        // The base ends in "?" so pages can append "page=…&limit=…".
        List<JSONObject> pages = pages(api() + "/api/v2/users?", access);
        try {
            return AssignrData.profiles(pages);
        } catch (JSONException | RuntimeException error) {
            throw new Failure(Reason.INVALID);
        }
    }

    /** The official's games from the start of today in zone, over AssignrData's 200-day window. */
    public AssignrData.Snapshot schedule(long official, String access, long now, ZoneId zone) throws Failure {
        // Midnight of the current local day in zone, so a call at 23:30 still covers all of that
        // day's games.
        ZonedDateTime start = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone);
        long from = start.toInstant().toEpochMilli();
        // 200 days is 17,280,000,000 ms; end_date is the local date on which that span ends.
        long to = from + WINDOW_MS;
        List<JSONObject> pages = pages(api() + "/api/v2/games?official_id=" + official + "&start_date="
                + start.toLocalDate() + "&end_date=" + Instant.ofEpochMilli(to).atZone(zone).toLocalDate()
                + "&", access);
        try {
            // from, to and now are passed on so AssignrData.schedule can apply the same window to
            // the parsed games.
            return AssignrData.schedule(pages, official, from, to, now);
        } catch (JSONException | RuntimeException error) {
            throw new Failure(Reason.INVALID);
        }
    }

    /** Reads page 1, then the rest one at a time; the page count comes from the first page. */
    private List<JSONObject> pages(String base, String access) throws Failure {
        List<JSONObject> pages = new ArrayList<>();
        pages.add(request(base + "page=1&limit=" + PAGE_LIMIT, null, access));
        int count;
        try {
            // The page count is read from page 1 only; a count of 1 or less leaves the loop below
            // unrun.
            count = AssignrData.page(pages.get(0)).pages();
        } catch (JSONException | RuntimeException error) {
            throw new Failure(Reason.INVALID);
        }
        // Pages are fetched one after another; a failure on any page throws, and no partial list
        // is returned.
        for (int page = 2; page <= count; page++) {
            pages.add(request(base + "page=" + page + "&limit=" + PAGE_LIMIT, null, access));
        }
        return pages;
    }

    /** A GET with a bearer token, or a form POST when form is given. */
    private static JSONObject request(String address, String form, String access) throws Failure {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx answer reaches the status checks below and
            // becomes INVALID.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (access != null) connection.setRequestProperty("Authorization", "Bearer " + access);
            if (form != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Failures thrown from these checks are neither JSONException nor IOException, so they
            // pass the catch blocks unchanged.
            int code = connection.getResponseCode();
            // A refused grant (400 from the token endpoint) means signing in again.
            if (code == 401 || (form != null && code == 400)) throw new Failure(Reason.SIGN_IN);
            if (code == 429) throw new Failure(Reason.RATE_LIMIT);
            if (code >= 500) throw new Failure(Reason.NETWORK);
            // Any status other than exactly 200, such as 204 or a 3xx, is treated as an invalid
            // answer.
            if (code != 200) throw new Failure(Reason.INVALID);
            try (InputStream input = connection.getInputStream()) {
                // The body must be one JSON object; an array or other text throws JSONException
                // and becomes INVALID.
                return new JSONObject(read(input));
            }
        } catch (JSONException error) {
            throw new Failure(Reason.INVALID);
        } catch (IOException error) {
            // Connection errors, timeouts and broken streams all map to NETWORK.
            throw new Failure(Reason.NETWORK);
        } finally {
            // Runs on success and on every failure path.
            if (connection != null) connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException, Failure {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) {
            // The cap is checked before writing each chunk, so a body of 1,048,577 bytes fails on
            // the read that crosses 1 MiB.
            if (output.size() + count > MAX_BODY) throw new Failure(Reason.INVALID);
            output.write(buffer, 0, count);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    private static String encode(String value) {
        // Form encoding, so a space becomes "+" and "/" becomes "%2F".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
