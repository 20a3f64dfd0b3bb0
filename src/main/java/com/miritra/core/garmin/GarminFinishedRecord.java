/*
 * Parses and validates a finished-match report sent by a Garmin device as UTF-8 JSON, rejecting
 * anything malformed or out of range with an exception. The validated values are rebuilt into a
 * canonical JSON string with sorted keys and no whitespace. That string is hashed together with
 * the device ID to give the record ID. Each event's ID is then hashed from that record ID and the
 * event's position. The canonical form, wrapped with the schema version and kind, is kept as the
 * normalized payload, so fields the parser does not read never reach the ID or the stored bytes.
 */
package com.miritra.core.garmin;

import com.miritra.core.Match;
import com.miritra.core.TeamColor;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class GarminFinishedRecord {
    /**
     * Checked against the raw byte length before any decoding or parsing.
     */
    public static final int MAXIMUM_BYTES = 8192;

    public final UUID id;
    public final UUID deviceID;
    public final int finalPeriod;
    public final int age;
    public final boolean northAtlantic;
    public final int minutesPerHalf;
    public final int breakMinutes;
    /**
     * Clock seconds reached in the final period; no event in that period may be later than this.
     */
    public final int finalPeriodSeconds;
    public final int revision;
    /**
     * Both timestamps are parsed as non-negative ints and then widened to long.
     */
    public final long lastTransitionAt;
    public final long finishedAt;
    public final TeamColor homeColor;
    public final TeamColor awayColor;
    public final List<Event> events;
    /**
     * Canonical UTF-8 bytes; the array stays private and is only handed out as a copy.
     */
    private final byte[] normalized;

    public byte[] normalizedPayload() {
        return normalized.clone();
    }

    public int score(boolean home) {
        // Counts the goal events recorded for the given side.
        return (int) events.stream().filter(event ->
            event.home() == home && event.kind() == Match.Kind.GOAL
        ).count();
    }

    /**
     * Invalid UTF-8 fails with a CharacterCodingException and a missing key with a JSONException
     * from get. A wrong type or an out-of-range value fails with IllegalArgumentException. A null
     * deviceID fails with NullPointerException.
     */
    public GarminFinishedRecord(byte[] payload, UUID deviceID) throws Exception {
        Objects.requireNonNull(deviceID, "Select a Garmin device");
        if (payload.length > MAXIMUM_BYTES) {
            throw new IllegalArgumentException("Garmin report too large");
        }
        // With REPORT, bad byte sequences throw instead of being replaced silently, so a corrupted
        // report cannot hash to a valid ID.
        String text = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(payload))
            .toString();
        JSONTokener parser = new JSONTokener(text);
        Object parsed = parser.nextValue();
        // nextClean returns '\0' only at end of input, so trailing text after the object, such as
        // "{...}x", is rejected, as is a top-level array or scalar.
        if (!(parsed instanceof JSONObject root) || parser.nextClean() != '\0') {
            throw new IllegalArgumentException("Invalid report JSON");
        }
        // The 2..2 range makes integer() itself reject any other schema version.
        if (integer(root, "schemaVersion", 2, 2) != 2 || !string(root, "kind").equals("garminFinishedMatch")) {
            throw new IllegalArgumentException("Unsupported Garmin report");
        }
        JSONObject record = object(root, "record");
        if (!string(record, "phase").equals("finished")) {
            throw new IllegalArgumentException("Only finished matches can be imported");
        }
        finalPeriod = integer(record, "period", 1, 2);
        age = integer(record, "age", 9, 19);
        // Only a JSON boolean passes; a string "true" or a number 1 is rejected.
        if (!(record.get("north") instanceof Boolean north)) {
            throw new IllegalArgumentException("Invalid north flag");
        }
        northAtlantic = north;
        minutesPerHalf = integer(record, "minutes", 1, 120);
        // The half length cannot be chosen freely; it must equal the value Match.defaultMinutes
        // gives for this age and north flag.
        if (minutesPerHalf != Match.defaultMinutes(age, northAtlantic)) {
            throw new IllegalArgumentException("Invalid match format");
        }
        breakMinutes = integer(record, "break", 0, 60);
        // For example, a break of 10 is accepted and 12 is rejected.
        if (breakMinutes % 5 != 0) {
            throw new IllegalArgumentException("Invalid break duration");
        }
        // Capped at 86,400, the number of seconds in a day.
        finalPeriodSeconds = integer(record, "frozen", 0, 86_400);
        revision = integer(record, "revision", 1, Integer.MAX_VALUE);
        lastTransitionAt = integer(record, "start", 0, Integer.MAX_VALUE);
        finishedAt = integer(record, "finished", 0, Integer.MAX_VALUE);
        // The color index in a report is a position in this array, for example 9 gives RED, so
        // reordering it changes how stored reports are read.
        TeamColor[] colors = {
            TeamColor.BLUE, TeamColor.NAVY, TeamColor.SKY, TeamColor.TEAL,
            TeamColor.GREEN, TeamColor.LIME, TeamColor.YELLOW, TeamColor.AMBER,
            TeamColor.ORANGE, TeamColor.RED, TeamColor.MAROON, TeamColor.PINK,
            TeamColor.PURPLE, TeamColor.GRAY, TeamColor.BLACK, TeamColor.WHITE
        };
        // Colors are optional: a missing key gives null, but a present key must be an integer from
        // 0 to 15.
        Integer homeColorIndex = record.has("homeColor") ? integer(record, "homeColor", 0, 15) : null;
        Integer awayColorIndex = record.has("awayColor") ? integer(record, "awayColor", 0, 15) : null;
        homeColor = homeColorIndex == null ? null : colors[homeColorIndex];
        awayColor = awayColorIndex == null ? null : colors[awayColorIndex];
        // get throws if "events" is missing; an empty array is allowed, and more than 48 entries
        // are rejected.
        Object eventValue = record.get("events");
        if (!(eventValue instanceof JSONArray eventArray) || eventArray.length() > 48) {
            throw new IllegalArgumentException("Invalid events");
        }
        List<Raw> rawEvents = new ArrayList<>();
        List<Map<String, Object>> canonicalEvents = new ArrayList<>();
        // Each event's period must be at least the previous event's period and at most
        // finalPeriod, so periods never decrease; with a final period of 2, events in periods [2,
        // 1] fail at the second event.
        int previousPeriod = 1;
        for (int index = 0; index < eventArray.length(); index++) {
            Object eventItem = eventArray.get(index);
            if (!(eventItem instanceof JSONObject event)) {
                throw new IllegalArgumentException("Invalid event");
            }
            String kindName = string(event, "kind");
            String teamName = string(event, "team");
            Match.Kind kind = switch (kindName) {
                case "goal" -> Match.Kind.GOAL;
                case "yellow" -> Match.Kind.YELLOW;
                case "red" -> Match.Kind.RED;
                default -> throw new IllegalArgumentException("Unknown event");
            };
            if (!teamName.equals("home") && !teamName.equals("away")) {
                throw new IllegalArgumentException("Unknown team");
            }
            int period = integer(event, "period", previousPeriod, finalPeriod);
            previousPeriod = period;
            int seconds = integer(event, "seconds", 0, 86_400);
            int at = integer(event, "recordedAt", 0, Integer.MAX_VALUE);
            // For example, with frozen 300 an event at 301 seconds in the final period is
            // rejected, while events in earlier periods are not capped by it.
            if (period == finalPeriod && seconds > finalPeriodSeconds) {
                throw new IllegalArgumentException("Event exceeds final clock");
            }
            rawEvents.add(new Raw(kind, teamName.equals("home"), period, seconds, at));
            // Only the five read keys are kept, with their validated values; key order does not
            // matter because canonical() sorts it.
            canonicalEvents.add(Map.of(
                "kind", kindName,
                "team", teamName,
                "period", period,
                "seconds", seconds,
                "recordedAt", at
            ));
        }
        // Map.of takes at most ten pairs and no nulls, so the events and the optional colors are
        // added separately below.
        TreeMap<String, Object> normalizedRecord = new TreeMap<>();
        normalizedRecord.putAll(Map.of(
            "phase", "finished",
            "period", finalPeriod,
            "age", age,
            "north", northAtlantic,
            "minutes", minutesPerHalf,
            "break", breakMinutes,
            "start", lastTransitionAt,
            "frozen", finalPeriodSeconds,
            "revision", revision,
            "finished", finishedAt
        ));
        normalizedRecord.put("events", canonicalEvents);
        // An absent color is left out rather than stored as null, so a record without colors has
        // no color keys in its canonical form.
        if (homeColorIndex != null) {
            normalizedRecord.put("homeColor", homeColorIndex);
        }
        if (awayColorIndex != null) {
            normalizedRecord.put("awayColor", awayColorIndex);
        }
        this.deviceID = deviceID;
        // The ID depends on both the device and the canonical record, so an identical report from
        // another device gets a different ID.
        id = identity("miritra.garmin.finished.v2", deviceID, canonical(normalizedRecord));
        List<Event> identifiedEvents = new ArrayList<>();
        // An event's ID is the record ID plus its list index, for example "2" for the third event,
        // so reordering events changes their IDs.
        for (int index = 0; index < rawEvents.size(); index++) {
            Raw event = rawEvents.get(index);
            identifiedEvents.add(new Event(
                identity("miritra.garmin.event.v2", id, Integer.toString(index)),
                event.kind(),
                event.home(),
                event.period(),
                event.seconds(),
                event.at()
            ));
        }
        events = List.copyOf(identifiedEvents);
        // Any other root fields, such as a transfer ticket, are left out of the normalized
        // payload.
        normalized = canonical(Map.of(
            "schemaVersion", 2,
            "kind", "garminFinishedMatch",
            "record", normalizedRecord
        )).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A missing key throws JSONException from get; a value of another type throws
     * IllegalArgumentException.
     */
    private static JSONObject object(JSONObject source, String key) throws JSONException {
        Object value = source.get(key);
        if (!(value instanceof JSONObject object)) throw new IllegalArgumentException("Invalid " + key);
        return object;
    }

    private static String string(JSONObject source, String key) throws JSONException {
        Object value = source.get(key);
        if (!(value instanceof String string)) throw new IllegalArgumentException("Invalid " + key);
        return string;
    }

    /**
     * Going through BigDecimal of the number's text accepts 3.0 as 3 but rejects 3.5. Values
     * beyond int or outside minimum..maximum are rejected too. All such failures come out as
     * IllegalArgumentException with the key in the message.
     */
    private static int integer(JSONObject source, String key, int minimum, int maximum) throws JSONException {
        Object value = source.get(key);
        if (!(value instanceof Number number)) throw new IllegalArgumentException("Invalid " + key);
        try {
            // Non-integral or out-of-range values are rejected.
            BigDecimal decimal = new BigDecimal(number.toString());
            int result = decimal.intValueExact();
            if (result < minimum || result > maximum) throw new ArithmeticException();
            return result;
        } catch (ArithmeticException | NumberFormatException error) {
            throw new IllegalArgumentException("Invalid " + key, error);
        }
    }

    /**
     * Serializes strings quoted, maps with keys sorted and no whitespace, and lists in order;
     * other values use toString. For example, {b=1, a=true} becomes {"a":true,"b":1}.
     */
    @SuppressWarnings("unchecked")
    private static String canonical(Object value) {
        if (value instanceof String string) return JSONObject.quote(string);
        if (value instanceof Map<?, ?> map) {
            TreeMap<String, Object> sorted = new TreeMap<>();
            ((Map<String, Object>) map).forEach(sorted::put);
            List<String> items = new ArrayList<>();
            sorted.forEach((key, item) -> items.add(JSONObject.quote(key) + ":" + canonical(item)));
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof List<?> array) {
            return "[" + String.join(",", array.stream().map(GarminFinishedRecord::canonical).toList()) + "]";
        }
        return value.toString();
    }

    /**
     * The NUL separators keep scope, device and material from running together, and the device
     * UUID is upper-cased before hashing. The version and variant bits are stamped as for the
     * device UUID.
     */
    private static UUID identity(String scope, UUID deviceID, String material) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
            (scope + "\0" + deviceID.toString().toUpperCase(Locale.ROOT) + "\0" + material)
                .getBytes(StandardCharsets.UTF_8)
        );
        digest[6] = (byte) ((digest[6] & 0x0f) | 0x80);
        digest[8] = (byte) ((digest[8] & 0x3f) | 0x80);
        ByteBuffer buffer = ByteBuffer.wrap(digest);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * recordedAt is held as long, widened from the validated int.
     */
    public record Event(UUID id, Match.Kind kind, boolean home, int period, int seconds, long recordedAt) {}

    /**
     * Holds a validated event until the record ID exists, since event IDs are derived from it and
     * it in turn depends on every event.
     */
    private record Raw(Match.Kind kind, boolean home, int period, int seconds, int at) {}
}
