/*
 * Stand-in for Assignr's OAuth sign-in and its API (a server that can't be reached from here).
 * It serves one account from a data file: sign-in is granted at once, tokens are checked for real
 * (PKCE S256, single-use codes, expiry), and the profile and game endpoints answer in Assignr's
 * paged HAL form, filtered to the official and the date window asked for.
 * Start: java ... com.miritra.stubs.AssignrServer PORT stubs/assignr.json
 */
package com.miritra.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps three shared maps across calls, so a client must authorize first, then trade the code at
 * the token endpoint, then call the API with the bearer token it got. Codes are single-use, access
 * tokens carry an expiry time in milliseconds, and refresh tokens are only remembered as known.
 * The games list is filtered before it is paged.
 */
public final class AssignrServer extends StandInServer {
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, Long> access = new ConcurrentHashMap<>();
    private final Map<String, Boolean> refresh = new ConcurrentHashMap<>();

    public AssignrServer(int port, Path dataFile) throws Exception {
        super(port, dataFile);
    }

    public static void main(String[] args) throws Exception {
        AssignrServer server = new AssignrServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Assignr stand-in at " + server.address());
    }

    /** Ends every access token now, as if each had run out. */
    public void expireTokens() { access.replaceAll((token, expiry) -> 0L); }

    @Override void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (path.equals("/oauth/authorize")) {
            // The account is signed in at once; the redirect carries a code and the given state.
            String code = UUID.randomUUID().toString();
            // Neither client_id nor response_type is read, and any redirect_uri is taken as given,
            // unlike a standard OAuth server, which rejects clients and redirect URIs it has not
            // registered.
            codes.put(code, new String[] {query.get("code_challenge"), query.get("redirect_uri")});
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code
                    + "&state=" + java.net.URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/oauth/token") && exchange.getRequestMethod().equals("POST")) {
            token(exchange, form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } else if (path.startsWith("/api/v2/")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : access.get(auth.substring(7));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                send(exchange, 401, new JSONObject().put("error", "invalid_token"));
            } else if (path.equals("/api/v2/users")) {
                send(exchange, 200, page(data.getJSONArray("users"), "users", query));
            } else if (path.equals("/api/v2/games")) {
                send(exchange, 200, page(games(query), "games", query));
            } else {
                send(exchange, 404, new JSONObject().put("error", "not_found"));
            }
        } else {
            send(exchange, 404, new JSONObject().put("error", "not_found"));
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        boolean granted;
        if ("authorization_code".equals(form.get("grant_type"))) {
            // A code works once, for its redirect URI and the verifier of its S256 challenge.
            String[] issued = form.get("code") == null ? null : codes.remove(form.get("code"));
            // Only the S256 hash is compared, whatever code_challenge_method was sent, and
            // client_id is not checked here, whereas a standard OAuth token endpoint requires it.
            granted = issued != null && form.get("code_verifier") != null
                    && issued[1].equals(form.get("redirect_uri"))
                    && issued[0].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                            MessageDigest.getInstance("SHA-256").digest(
                                    form.get("code_verifier").getBytes(StandardCharsets.US_ASCII))));
        } else {
            granted = "refresh_token".equals(form.get("grant_type"))
                    && form.get("refresh_token") != null && refresh.containsKey(form.get("refresh_token"));
        }
        if (!granted) {
            send(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        long seconds = data.optLong("expires_in", 3600);
        String token = UUID.randomUUID().toString();
        String renewal = form.getOrDefault("refresh_token", UUID.randomUUID().toString());
        access.put(token, System.currentTimeMillis() + seconds * 1_000L);
        refresh.put(renewal, true);
        send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer")
                .put("expires_in", seconds).put("refresh_token", renewal));
    }

    /** Games of the official asked for, on local dates from start_date to end_date. */
    private JSONArray games(Map<String, String> query) throws Exception {
        long official = Long.parseLong(query.get("official_id"));
        LocalDate first = LocalDate.parse(query.get("start_date"));
        LocalDate last = LocalDate.parse(query.get("end_date"));
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        JSONArray result = new JSONArray();
        JSONArray all = data.getJSONArray("games");
        for (int i = 0; i < all.length(); i++) {
            JSONObject game = all.getJSONObject(i);
            LocalDate day = today.plusDays(game.getInt("day"));
            JSONArray slots = game.getJSONArray("assignments");
            JSONArray assignments = new JSONArray();
            boolean officiating = false;
            for (int a = 0; a < slots.length(); a++) {
                JSONObject slot = slots.getJSONObject(a);
                officiating |= slot.getLong("official") == official;
                assignments.put(new JSONObject().put("assigned", slot.getBoolean("assigned"))
                        .put("accepted", slot.getBoolean("accepted")).put("declined", slot.getBoolean("declined"))
                        .put("_embedded", new JSONObject().put("official",
                                new JSONObject().put("id", slot.getLong("official")))));
            }
            if (!officiating || day.isBefore(first) || day.isAfter(last)) continue;
            result.put(new JSONObject().put("id", game.getLong("id"))
                    .put("start_time", day.atTime(LocalTime.parse(game.getString("start"))).atZone(zone).toOffsetDateTime().toString())
                    .put("end_time", day.atTime(LocalTime.parse(game.getString("end"))).atZone(zone).toOffsetDateTime().toString())
                    .put("home_team", game.getString("home_team")).put("away_team", game.getString("away_team"))
                    .put("published", game.getBoolean("published")).put("cancelled", game.getBoolean("cancelled"))
                    .put("_embedded", new JSONObject().put("assignments", assignments)
                            .put("venue", new JSONObject().put("name", game.getString("venue")))));
        }
        return result;
    }

    /** One page of items in the HAL form, paged by the limit asked for. */
    private static JSONObject page(JSONArray items, String key, Map<String, String> query) throws Exception {
        int limit = Math.max(1, Math.min(50, Integer.parseInt(query.getOrDefault("limit", "50"))));
        int index = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<Object> slice = new ArrayList<>();
        for (int i = (index - 1) * limit; i < Math.min(items.length(), index * limit); i++) slice.add(items.get(i));
        return new JSONObject()
                .put("page", new JSONObject().put("records", items.length()).put("limit", limit)
                        .put("current_page", index).put("pages", Math.max(1, (items.length() + limit - 1) / limit)))
                .put("_embedded", new JSONObject().put(key, new JSONArray(slice)));
    }
}
