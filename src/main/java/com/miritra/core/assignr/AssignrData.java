/*
 * Turns Assignr's paged HAL JSON into validated records and converts a saved schedule to and from
 * JSON. Each page list first goes through validatePages, which checks every page's paging block
 * against the first page and the item count it implies, and only then do profiles or schedule read
 * the embedded items. Any structural mismatch becomes the same IllegalArgumentException from
 * invalid(). The Profile, Game and Snapshot constructors enforce the id, length and time limits,
 * so records built by schedule and by decode pass the same checks. Snapshot also drops games
 * outside its window and sorts the rest.
 */
package com.miritra.core.assignr;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parser for Assignr's paged HAL responses and codec for the saved schedule. */
public final class AssignrData {
    private static final int MAX_RECORDS = 2000;
    private static final int MAX_PAGES = 2000;
    private static final int MAX_GAMES = 2000;
    private static final int MAX_ASSIGNMENTS = 100;
    private static final int MAX_TEAM_NAME = 200;
    private static final int MAX_DISPLAY_NAME = 400;
    private static final int MAX_TIMESTAMP_TEXT = 64;
    /**
     * 200 days in milliseconds; Snapshot rejects any from/to window longer than this.
     */
    private static final long WINDOW_MS = 200L * 24 * 60 * 60 * 1_000;

    private AssignrData() {}

    /** A game stays visible until it ends, or for the rest of the local day it started on. */
    public static boolean visibleForReview(Game game, long now, ZoneId zone) {
        // Example: a game from 09:00 to 11:00 today is still visible at 15:00 because its start
        // falls on today's date in the given zone, but it is hidden after local midnight.
        return game.end() >= now
                || Instant.ofEpochMilli(game.start()).atZone(zone).toLocalDate()
                        .equals(Instant.ofEpochMilli(now).atZone(zone).toLocalDate());
    }

    public static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid Assignr response");
    }

    /**
     * Accepts either a JSON number or a numeric string, since both print as plain digits; 42.0, -1
     * or "+5" fail the pattern.
     */
    public static long number(JSONObject object, String name) throws JSONException {
        String value = object.get(name).toString();
        // At most 18 digits, so every accepted value fits in a long.
        if (!value.matches("[0-9]{1,18}")) throw invalid();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw invalid();
        }
    }

    public static Paging page(JSONObject response) throws JSONException {
        JSONObject page = response.getJSONObject("page");
        long rawRecords = number(page, "records");
        long rawLimit = number(page, "limit");
        long rawIndex = number(page, "current_page");
        long rawPages = number(page, "pages");
        // Page size must be 1 to 50, and records, index and page count are capped before the int
        // casts below.
        if (rawRecords > MAX_RECORDS || rawLimit < 1 || rawLimit > 50 || rawIndex < 1 || rawIndex > MAX_PAGES
                || rawPages > MAX_PAGES) throw invalid();
        int records = (int) rawRecords;
        int limit = (int) rawLimit;
        // Ceiling division with a floor of one page: 101 records at limit 50 gives 3 pages, and 0
        // records gives 1.
        long expectedPages = Math.max(1, (records + limit - 1) / limit);
        // An empty result may report either 1 or 0 pages.
        if (rawPages != expectedPages && !(records == 0 && rawPages == 0)) throw invalid();
        // The current page must lie within the computed page count.
        if (rawIndex > expectedPages) throw invalid();
        return new Paging(records, (int) rawPages, (int) rawIndex, limit);
    }

    /**
     * Checks that a response list forms exactly one complete result set for the embedded array
     * named by key.
     */
    public static void validatePages(List<JSONObject> pages, String key) throws JSONException {
        if (pages.isEmpty() || pages.size() > MAX_PAGES) throw invalid();
        Paging first = page(pages.get(0));
        int expected = Math.max(1, (first.records() + first.limit() - 1) / first.limit());
        // With the count fixed here and the unique, in-range indexes below, the pages must be
        // exactly 1..expected in any order.
        if (pages.size() != expected) throw invalid();
        Set<Integer> indexes = new HashSet<>();
        for (JSONObject response : pages) {
            Paging paging = page(response);
            if (paging.records() != first.records() || paging.limit() != first.limit()
                    || paging.pages() != first.pages() || !indexes.add(paging.index())) throw invalid();
            JSONArray embedded = response.getJSONObject("_embedded").getJSONArray(key);
            int before = (paging.index() - 1) * paging.limit();
            // Items this page must hold: for 101 records at limit 50, page 3 starts after 100 and
            // holds min(50, 1) = 1.
            int expectedCount = Math.min(paging.limit(), Math.max(0, paging.records() - before));
            if (embedded.length() != expectedCount) throw invalid();
        }
    }

    /**
     * Builds the profile list from validated user pages, rejecting a user id that appears twice
     * anywhere in the set.
     */
    public static List<Profile> profiles(List<JSONObject> pages) throws JSONException {
        validatePages(pages, "users");
        Set<Long> ids = new HashSet<>();
        List<Profile> result = new ArrayList<>();
        for (JSONObject response : pages) {
            JSONArray users = response.getJSONObject("_embedded").getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                long id = number(user, "id");
                if (!ids.add(id)) throw invalid();
                // Trimming after the join covers a missing first or last name; when both are
                // missing the id-based label is used.
                String name = (string(user, "first_name") + " " + string(user, "last_name")).trim();
                result.add(new Profile(id, name.isEmpty() ? "Referee profile #" + id : name));
            }
        }
        // Sorted by display name, with id breaking ties so equal names keep a stable order.
        result.sort(Comparator.comparing(Profile::name).thenComparingLong(Profile::id));
        return List.copyOf(result);
    }

    /**
     * Absent or null fields read as empty text, while a number or other non-string value is
     * rejected.
     */
    private static String string(JSONObject object, String name) throws JSONException {
        if (!object.has(name) || object.isNull(name)) return "";
        Object value = object.get(name);
        if (!(value instanceof String)) throw invalid();
        return ((String) value).trim();
    }

    private static boolean flag(JSONObject object, String name) throws JSONException {
        // Unlike string, the field must be present; get throws JSONException when it is absent,
        // and a non-boolean is rejected.
        Object value = object.get(name);
        if (!(value instanceof Boolean)) throw invalid();
        return (Boolean) value;
    }

    private static long timestamp(String value) {
        // The length cap is checked before parsing; the text must carry an explicit offset, and
        // any parse failure becomes invalid().
        if (value.length() > MAX_TIMESTAMP_TEXT) throw invalid();
        try {
            return OffsetDateTime.parse(value).toInstant().toEpochMilli();
        } catch (Exception e) {
            throw invalid();
        }
    }

    /**
     * Collects the games where the given official holds an assigned, accepted and not declined
     * slot, skipping cancelled or unpublished events.
     */
    public static Snapshot schedule(List<JSONObject> pages, long official, long from, long to, long refreshed)
            throws JSONException {
        validatePages(pages, "games");
        List<Game> games = new ArrayList<>();
        Set<Long> identities = new HashSet<>();
        for (JSONObject response : pages) {
            JSONArray events = response.getJSONObject("_embedded").getJSONArray("games");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                long eventId = number(event, "id");
                // Ids are checked for uniqueness before cancelled or unpublished events are
                // skipped, so a duplicate fails even among skipped events.
                if (eventId <= 0 || !identities.add(eventId)) throw invalid();
                boolean cancelled = flag(event, "cancelled");
                boolean published = flag(event, "published");
                if (cancelled || !published) continue;
                JSONObject embedded = event.getJSONObject("_embedded");
                JSONArray assignments = embedded.getJSONArray("assignments");
                if (assignments.length() > MAX_ASSIGNMENTS) throw invalid();
                boolean selectedAccepted = false;
                for (int a = 0; a < assignments.length(); a++) {
                    JSONObject assignment = assignments.getJSONObject(a);
                    JSONObject assignmentEmbedded = assignment.optJSONObject("_embedded");
                    JSONObject referee = assignmentEmbedded == null ? null : assignmentEmbedded.optJSONObject("official");
                    // A slot without an embedded official or id counts as id 0, which cannot match
                    // a positive official id.
                    long refereeId = referee == null || !referee.has("id") || referee.isNull("id")
                            ? 0L
                            : number(referee, "id");
                    // A slot marked assigned must name an official; this applies to every slot,
                    // not just the selected official's.
                    if (assignment.has("assigned") && !assignment.isNull("assigned")
                            && flag(assignment, "assigned")
                            && refereeId <= 0) throw invalid();
                    // The assigned, accepted and declined flags are required only on the selected
                    // official's slots.
                    if (refereeId != official) continue;
                    boolean assigned = flag(assignment, "assigned");
                    boolean accepted = flag(assignment, "accepted");
                    boolean declined = flag(assignment, "declined");
                    // One qualifying slot is enough to keep the game, even if the official holds
                    // other declined slots on it.
                    selectedAccepted = selectedAccepted || (assigned && accepted && !declined);
                }
                if (!selectedAccepted) continue;
                String home = string(event, "home_team");
                String away = string(event, "away_team");
                if (home.length() > MAX_TEAM_NAME || away.length() > MAX_TEAM_NAME) throw invalid();
                // Placeholders only appear in the title; the raw team fields stay empty.
                String homeTitle = home.isEmpty() ? "Home team TBD" : home;
                String awayTitle = away.isEmpty() ? "Away team TBD" : away;
                long start = timestamp(event.getString("start_time"));
                String endText = string(event, "end_time");
                // A missing end time gives a zero-length game ending at its start.
                long end = endText.isEmpty() ? start : timestamp(endText);
                JSONObject location = embedded.optJSONObject("venue");
                games.add(new Game(eventId, homeTitle + " vs " + awayTitle,
                        location == null ? "" : string(location, "name"),
                        start, end, home, away));
            }
        }
        // The Snapshot constructor then drops games outside from..to and sorts the remainder.
        return new Snapshot(official, from, to, refreshed, games);
    }

    public static JSONObject encode(Snapshot snapshot) throws JSONException {
        JSONArray games = new JSONArray();
        for (Game game : snapshot.games()) {
            games.put(new JSONObject().put("id", game.id()).put("title", game.title())
                    .put("location", game.location()).put("start", game.start()).put("end", game.end())
                    .put("home", game.home()).put("away", game.away()));
        }
        // Version 1 is the only format decode accepts.
        return new JSONObject().put("version", 1).put("official", snapshot.official())
                .put("from", snapshot.from()).put("to", snapshot.to()).put("refreshed", snapshot.refreshed())
                .put("games", games);
    }

    public static Snapshot decode(JSONObject object) throws JSONException {
        if (object.getInt("version") != 1) throw invalid();
        JSONArray rows = object.getJSONArray("games");
        if (rows.length() > MAX_GAMES) throw invalid();
        List<Game> games = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Home and away go through string, so absent fields decode as empty and the game
            // simply cannot prefill.
            games.add(new Game(number(row, "id"), row.getString("title"), row.getString("location"),
                    row.getLong("start"), row.getLong("end"), string(row, "home"), string(row, "away")));
        }
        // Rebuilding through the Snapshot constructor re-applies the window filter and sort to
        // stored games.
        return new Snapshot(number(object, "official"), object.getLong("from"), object.getLong("to"),
                object.getLong("refreshed"), games);
    }

    public record Profile(long id, String name) {
        public Profile {
            // Ids must be positive and names non-blank and at most 400 characters.
            if (id <= 0 || name == null || name.isBlank() || name.length() > MAX_DISPLAY_NAME) throw invalid();
        }
    }

    public record Paging(int records, int pages, int index, int limit) {}

    public record Game(long id, String title, String location, long start, long end,
                       String home, String away) {
        /**
         * Builds a game with empty team names, so canPrefill returns false for it.
         */
        public Game(long id, String title, String location, long start, long end) {
            this(id, title, location, start, end, "", "");
        }

        public Game {
            if (home == null || away == null || home.length() > MAX_TEAM_NAME || away.length() > MAX_TEAM_NAME)
                throw invalid();
            // End may equal start, which matches the zero-length games schedule builds when
            // end_time is absent.
            if (id <= 0 || title == null || title.isBlank() || title.length() > 500
                    || location == null || location.length() > 1_000 || end < start) throw invalid();
        }

        /** Games without both team names stay valid but cannot prefill. */
        public boolean canPrefill() {
            return !home.isBlank() && !away.isBlank();
        }
    }

    public record Snapshot(long official, long from, long to, long refreshed, List<Game> games) {
        public Snapshot {
            // The size limit applies to the incoming list before filtering, and the window must be
            // positive and at most WINDOW_MS.
            if (official <= 0 || to <= from || to - from > WINDOW_MS || games.size() > MAX_GAMES)
                throw invalid();
            Set<Long> identities = new HashSet<>();
            List<Game> reviewable = new ArrayList<>();
            for (Game game : games) {
                if (!identities.add(game.id())) throw invalid();
                // Overlap test: a game ending exactly at from is kept, while one starting exactly
                // at to is dropped.
                boolean relevant = game.end() >= from && game.start() < to;
                if (relevant) reviewable.add(game);
            }
            reviewable.sort(Comparator.comparingLong(Game::start).thenComparingLong(Game::id));
            // Replaces the given list with a sorted, unmodifiable copy holding only the in-window
            // games.
            games = List.copyOf(reviewable);
        }
    }
}
