package com.miritra.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Match record
 *
 * Events and clock
 */
public final class Match {
    /**
     * Also bounds the event count read from archives, and record refuses a new event once a match
     * holds this many.
     */
    static final int MAX_EVENTS = 256;

    /**
     * Match events
     *
     * @param id unique event identity
     * @param kind goal or card
     * @param home true for the home team
     * @param period period
     * @param elapsed playing time in the period, in milliseconds
     * @param at wall time
     */
    public record Event(String id, Kind kind, boolean home, int period, long elapsed, long at) {}

    /** Event types. */
    public enum Kind { GOAL, YELLOW, RED }

    /** Match lifecycle. */
    public enum Phase { READY, PLAYING, INTERVAL, FINISHED }

    /**
     * Clock anchor on one boot
     *
     * @param boot boot identity
     * @param uptime monotonic since boot
     * @param elapsed clock at the anchor point
     */
    public record Timing(String boot, long uptime, long elapsed) {
        public Timing {
            // Uses the same boot limits as ClockReading, so any reading's boot can become an
            // anchor.
            if (boot == null || boot.isBlank() || boot.length() > 128 || uptime < 0 || elapsed < 0) {
                throw new IllegalArgumentException("Invalid timing anchor");
            }
        }
    }

    /**
     * Thrown when the running clock cannot be trusted.
     */
    public static final class ClockNeedsVerification extends IllegalStateException {
        /**
         * Extends IllegalStateException, so handlers for that type also catch it. Anchored timing
         * paths throw it before they compute a time.
         */
        public ClockNeedsVerification() {
            super("Check the match clock against a backup timer before continuing.");
        }
    }

    /** Home team kit colour. */
    public final TeamColor homeColor;

    /** Away team kit colour. */
    public final TeamColor awayColor;

    /** Match lifecycle state. */
    public final Phase phase;

    /** Period number. */
    public final int period;

    /** Incremented on every change. */
    public final int revision;

    /** Playing time frozen at the last stop, in milliseconds. */
    public final long frozenElapsed;

    /** Verified running-clock anchor. */
    public final Timing timing;

    /** Interval length in minutes. */
    public final int breakMinutes;

    /** Selects the alternative default length at age 12. */
    public final boolean northAtlantic;

    /** Event log. */
    public final List<Event> events;

    public final String id, home, away;
    public final int age, minutes;

    /** Wall time when the current phase started. */
    public final long startedAt;

    /**
     * Change never lowers this value, and events may not be later than it.
     */
    public final long updatedAt;

    /**
     * Restores a match without a verified clock anchor.
     */
    public Match(String id, String home, String away, int age, int minutes, int breakMinutes,
                 boolean northAtlantic, int period, int revision, Phase phase,
                 long startedAt, long frozenElapsed, long updatedAt, List<Event> events) {
        // Chains to the full constructor with no anchor and the default blue and red colours.
        this(id, home, away, age, minutes, breakMinutes, northAtlantic, period,
                revision, phase, startedAt, frozenElapsed, updatedAt, events, null);
    }

    /**
     * Restores a match with a verified clock anchor and default colours.
     */
    public Match(String id, String home, String away, int age, int minutes, int breakMinutes,
                 boolean northAtlantic, int period, int revision, Phase phase,
                 long startedAt, long frozenElapsed, long updatedAt, List<Event> events,
                 Timing timing) {
        this(id, home, away, age, minutes, breakMinutes, northAtlantic, period,
                revision, phase, startedAt, frozenElapsed, updatedAt, events, timing,
                TeamColor.BLUE, TeamColor.RED);
    }

    /**
     * Restores a match with a verified clock anchor and team colours.
     */
    public Match(String id, String home, String away, int age, int minutes, int breakMinutes,
                 boolean northAtlantic, int period, int revision, Phase phase,
                 long startedAt, long frozenElapsed, long updatedAt, List<Event> events,
                 Timing timing, TeamColor homeColor, TeamColor awayColor) {
        // Names are 1 to 40 characters after trimming, age is 9 to 19, minutes 1 to 120, and the
        // break is 0 to 60 in steps of 5. Period is 1 or 2, and the ID must be UUID text.
        if (homeColor == null || awayColor == null) {
            throw new IllegalArgumentException("Choose both team colors");
        }
        if (id == null || home == null || away == null || home.trim().isEmpty() ||
                away.trim().isEmpty() || home.length() > 40 || away.length() > 40 ||
                age < 9 || age > 19 || minutes < 1 || minutes > 120 ||
                breakMinutes < 0 || breakMinutes > 60 || breakMinutes % 5 != 0 ||
                period < 1 || period > 2 || revision < 0 || phase == null ||
                startedAt < 0 || frozenElapsed < 0 || updatedAt < 0 ||
                events.size() > MAX_EVENTS) {
            throw new IllegalArgumentException("Invalid match");
        }
        UUID.fromString(id);
        Set<String> eventIds = new HashSet<>();
        for (Event event : events) {
            UUID.fromString(event.id());
            // Each event needs a unique UUID ID, a period no later than the match period, and a
            // wall time no later than updatedAt.
            if (!eventIds.add(event.id()) || event.kind() == null ||
                    event.period() < 1 || event.period() > period ||
                    event.elapsed() < 0 || event.at() < 0 || event.at() > updatedAt) {
                throw new IllegalArgumentException("Invalid event");
            }
        }
        this.homeColor = homeColor;
        this.awayColor = awayColor;
        this.id = id;
        this.home = home;
        this.away = away;
        this.age = age;
        this.minutes = minutes;
        this.breakMinutes = breakMinutes;
        this.northAtlantic = northAtlantic;
        this.period = period;
        this.revision = revision;
        this.phase = phase;
        this.startedAt = startedAt;
        this.frozenElapsed = frozenElapsed;
        this.updatedAt = updatedAt;
        // Copies the events, so a subList view or a caller's list cannot change this match
        // afterwards.
        this.events = List.copyOf(events);
        this.timing = timing;
        // Only a running phase may carry a clock anchor
        if (timing != null && phase != Phase.PLAYING && phase != Phase.INTERVAL) {
            throw new IllegalArgumentException("Unexpected running clock");
        }
    }

    /** Age-group default. */
    public static int defaultMinutes(int age, boolean northAtlantic) {
        // Examples: ages 9–10 give 25, 11 gives 30, 12 gives 30 (or 35 with northAtlantic), 13–14
        // give 35, 15–16 give 40 and 17–19 give 45.
        if (age < 9 || age > 19) {
            throw new IllegalArgumentException();
        }
        if (age <= 10) {
            return 25;
        }
        // This must come before the age <= 12 check, or the alternative would never apply.
        if (age == 12 && northAtlantic) {
            return 35;
        }
        if (age <= 12) {
            return 30;
        }
        if (age <= 14) {
            return 35;
        }
        return age <= 16 ? 40 : 45;
    }

    /** Creates a fresh ready match. */
    public static Match create(String home, String away, int age, int minutes, int breakMinutes,
                               boolean northAtlantic, long updatedAt) {
        // Names are trimmed before validation, so surrounding spaces do not count toward the
        // 40-character limit.
        return new Match(UUID.randomUUID().toString(), home.trim(), away.trim(),
                age, minutes, breakMinutes, northAtlantic, 1, 0, Phase.READY,
                0, 0, updatedAt, Collections.emptyList());
    }

    /** Creates a fresh ready match with team colours. */
    public static Match create(String home, String away, int age, int minutes, int breakMinutes,
                               boolean northAtlantic, TeamColor homeColor, TeamColor awayColor,
                               ClockReading reading) {
        return new Match(UUID.randomUUID().toString(), home.trim(), away.trim(),
                age, minutes, breakMinutes, northAtlantic, 1, 0, Phase.READY,
                0, 0, reading.wall(), Collections.emptyList(), null, homeColor, awayColor);
    }

    /** Playing time from wall-clock time, in milliseconds. */
    public long elapsed(long now) {
        // Wall time cannot be mixed with a monotonic anchor, so anchored matches refuse this path.
        // A wall clock set backwards gives 0, not a negative value.
        if (timing != null && phase == Phase.PLAYING) {
            throw new ClockNeedsVerification();
        }
        if (phase == Phase.PLAYING) {
            return Math.max(0L, now - startedAt);
        }
        return frozenElapsed;
    }

    /** Remaining interval time from wall-clock time. */
    public long breakRemaining(long now) {
        if (timing != null && phase == Phase.INTERVAL) {
            throw new ClockNeedsVerification();
        }
        if (phase == Phase.INTERVAL) {
            // Example: a 10-minute break is 600,000 ms, and 240,000 ms into it this returns
            // 360,000.
            return Math.max(0L, breakMinutes * 60_000L - Math.max(0L, now - startedAt));
        }
        return 0L;
    }

    /** Creates a fresh ready match at the reading's wall time. */
    public static Match create(String home, String away, int age, int minutes, int breakMinutes,
                               boolean northAtlantic, ClockReading reading) {
        // This overload has no colours, so the match gets the blue and red defaults.
        return create(home, away, age, minutes, breakMinutes, northAtlantic,
                reading.wall());
    }

    /** True when old state needs a backup-timer correction. */
    public boolean needsClockVerification(ClockReading reading) {
        if (phase != Phase.PLAYING && phase != Phase.INTERVAL) {
            return false;
        }
        // Uptime is only comparable within one boot. A different boot, an uptime that went
        // backwards, or a missing anchor means the stored clock cannot be projected.
        if (timing == null || !timing.boot().equals(reading.boot()) ||
                reading.uptime() < timing.uptime()) {
            return true;
        }
        // This is the headroom left above the anchor's elapsed value. Example: if the anchor is
        // Long.MAX_VALUE - 10, any delta over 10 would overflow.
        long safe = Long.MAX_VALUE - timing.elapsed();
        // Monotonic delta overflow
        return reading.uptime() - timing.uptime() > safe;
    }

    // Calculate clock
    private long phaseElapsed(ClockReading reading) {
        if (needsClockVerification(reading)) {
            throw new ClockNeedsVerification();
        }
        // Cannot overflow, because needsClockVerification has already rejected deltas larger than
        // the headroom.
        return timing.elapsed() + (reading.uptime() - timing.uptime());
    }

    /** Playing time in this period, in milliseconds. */
    public long elapsed(ClockReading reading) {
        // Outside PLAYING the frozen value is returned without checking the anchor.
        return phase == Phase.PLAYING ? phaseElapsed(reading) : frozenElapsed;
    }

    /** Remaining interval time. */
    public long breakRemaining(ClockReading reading) {
        // In INTERVAL the anchor counts break time from 0, as set by endHalf.
        return phase == Phase.INTERVAL
                ? Math.max(0, breakMinutes * 60_000L - phaseElapsed(reading))
                : 0;
    }

    /**
     * Every change raises the revision by 1, keeps updatedAt from going backwards and carries the
     * colours forward.
     */
    private Match change(Phase phase, int period, long startedAt, long frozenElapsed,
                         List<Event> events, ClockReading reading, Timing timing) {
        return new Match(id, home, away, age, minutes, breakMinutes, northAtlantic, period,
                revision + 1, phase, startedAt, frozenElapsed,
                Math.max(reading.wall(), updatedAt), events, timing, homeColor, awayColor);
    }

    /** Starts the next playing segment. */
    public Match start(ClockReading reading) {
        // Allowed from READY, or from the first interval only. Period 2 is the last, so its
        // interval cannot start another.
        if (phase != Phase.READY && (phase != Phase.INTERVAL || period >= 2)) {
            throw new IllegalStateException("Cannot start");
        }
        if (phase == Phase.INTERVAL && needsClockVerification(reading)) {
            throw new ClockNeedsVerification();
        }
        // Each playing segment gets a fresh anchor at 0 on the current boot, and the period's
        // frozen time resets to 0.
        return change(Phase.PLAYING, phase == Phase.INTERVAL ? period + 1 : 1,
                reading.wall(), 0, events, reading,
                new Timing(reading.boot(), reading.uptime(), 0));
    }

    /** Records an event for one side. */
    public Match record(Kind kind, boolean home, ClockReading reading) {
        if (phase != Phase.PLAYING || events.size() >= MAX_EVENTS) {
            throw new IllegalStateException("Cannot record event");
        }
        List<Event> next = new ArrayList<>(events);
        next.add(new Event(UUID.randomUUID().toString(), kind, home, period,
                elapsed(reading), reading.wall()));
        return change(phase, period, startedAt, frozenElapsed, next, reading, timing);
    }

    /** Removes the last event. */
    public Match undo(ClockReading reading) {
        if (phase != Phase.PLAYING || events.isEmpty()) {
            throw new IllegalStateException("No event to undo");
        }
        if (needsClockVerification(reading)) {
            throw new ClockNeedsVerification();
        }
        // Only the newest event can be undone. The constructor copies the subList view.
        return change(phase, period, startedAt, frozenElapsed, events.subList(0, events.size() - 1),
                reading, timing);
    }

    /** Ends the current half. */
    public Match endHalf(ClockReading reading) {
        if (phase != Phase.PLAYING) {
            throw new IllegalStateException("Half not running");
        }
        // The half's playing time is frozen first, then a new anchor at 0 starts timing the
        // interval.
        return change(Phase.INTERVAL, period, reading.wall(), elapsed(reading), events,
                reading, new Timing(reading.boot(), reading.uptime(), 0));
    }

    /** Ends the match. */
    public Match finish(ClockReading reading) {
        if (phase != Phase.PLAYING && phase != Phase.INTERVAL) {
            throw new IllegalStateException("Match not started");
        }
        if (needsClockVerification(reading)) {
            throw new ClockNeedsVerification();
        }
        // The anchor is dropped because FINISHED may not carry one. From an interval, the frozen
        // half time is kept.
        return change(Phase.FINISHED, period, startedAt, elapsed(reading), events, reading, null);
    }

    /**
     * Re-anchors the running clock to a checked time.
     *
     * @param elapsed checked clock time in milliseconds
     */
    public Match verifyClock(ClockReading reading, long elapsed) {
        // This does not call needsClockVerification, because it is how an untrusted clock is
        // re-anchored.
        if (phase != Phase.PLAYING && phase != Phase.INTERVAL) {
            throw new IllegalStateException("No running clock");
        }
        // 24 hours is 86,400,000 ms.
        if (elapsed < 0 || elapsed > 24L * 60L * 60L * 1_000L) {
            throw new IllegalArgumentException("Use a time from 0 to 24 hours.");
        }
        // No manual event contradiction
        if (phase == Phase.PLAYING && events.stream().anyMatch(event ->
                event.period() == period && event.elapsed() > elapsed)) {
            throw new IllegalArgumentException("The clock cannot be earlier than a recorded event in this half.");
        }
        return change(phase, period, startedAt, frozenElapsed, events, reading,
                new Timing(reading.boot(), reading.uptime(), elapsed));
    }

    /** Goal score for one side. */
    public int score(boolean home) {
        int count = 0;
        for (Event event : events) {
            if (event.kind() == Kind.GOAL && event.home() == home) {
                count++;
            }
        }
        return count;
    }

    private Match change(Phase phase, int period, long startedAt, long frozenElapsed,
                         List<Event> events, long updatedAt) {
        // Wall-clock changes are refused once a clock anchor exists
        if (timing != null) {
            // A match that already has an anchor cannot go back to wall-clock changes. Results
            // from this path never carry an anchor.
            throw new ClockNeedsVerification();
        }
        return new Match(id, home, away, age, minutes, breakMinutes, northAtlantic, period,
                revision + 1, phase, startedAt, frozenElapsed,
                Math.max(updatedAt, this.updatedAt), events, null, homeColor, awayColor);
    }

    /** Starts the next playing segment. */
    public Match start(long now) {
        if (phase != Phase.READY && (phase != Phase.INTERVAL || period >= 2)) {
            throw new IllegalStateException("Cannot start");
        }
        // Without an anchor, a later ClockReading call on this match will ask for verification.
        return change(Phase.PLAYING, phase == Phase.INTERVAL ? period + 1 : 1, now, 0, events, now);
    }

    /** Records an event for one side. */
    public Match record(Kind kind, boolean home, long now) {
        if (phase != Phase.PLAYING || events.size() >= MAX_EVENTS) {
            throw new IllegalStateException("Cannot record event");
        }
        List<Event> next = new ArrayList<>(events);
        // The event's wall time is now, which change keeps at or below updatedAt.
        next.add(new Event(UUID.randomUUID().toString(), kind, home, period, elapsed(now), now));
        return change(phase, period, startedAt, frozenElapsed, next, now);
    }

    /** Removes the last event. */
    public Match undo(long now) {
        if (phase != Phase.PLAYING || events.isEmpty()) {
            throw new IllegalStateException("No event to undo");
        }
        return change(phase, period, startedAt, frozenElapsed, events.subList(0, events.size() - 1), now);
    }

    /** Ends the current half. */
    public Match endHalf(long now) {
        if (phase != Phase.PLAYING) {
            throw new IllegalStateException("Half not running");
        }
        return change(Phase.INTERVAL, period, now, elapsed(now), events, now);
    }

    /** Ends the match. */
    public Match finish(long now) {
        if (phase != Phase.PLAYING && phase != Phase.INTERVAL) {
            throw new IllegalStateException("Match not started");
        }
        return change(Phase.FINISHED, period, startedAt, elapsed(now), events, now);
    }
}
