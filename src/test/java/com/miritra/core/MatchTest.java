package com.miritra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    private static ClockReading at(long uptime) { return new ClockReading(1_000_000 + uptime, uptime, "boot-a"); }

    private static Match ready() {
        return Match.create("Hawks", "Owls", 12, 30, 5, false, TeamColor.NAVY, TeamColor.ORANGE, at(0));
    }

    @Test
    public void phasesRunReadyPlayingIntervalSecondHalfFinished() {
        Match playing = ready().start(at(0));
        assertThrows(IllegalStateException.class, () -> ready().record(Match.Kind.GOAL, true, at(0)));
        assertThrows(IllegalStateException.class, () -> ready().finish(at(0)));
        assertThrows(IllegalStateException.class, () -> playing.undo(at(1)));
        Match interval = playing.record(Match.Kind.GOAL, true, at(60_000)).endHalf(at(90_000));
        assertEquals(Match.Phase.INTERVAL, interval.phase);
        assertEquals(90_000, interval.frozenElapsed);
        assertEquals(240_000, interval.breakRemaining(at(150_000)));
        Match second = interval.start(at(400_000));
        assertEquals(2, second.period);
        assertEquals(0, second.elapsed(at(400_000)));
        Match last = second.endHalf(at(500_000));
        assertThrows(IllegalStateException.class, () -> last.start(at(510_000)));
        Match done = last.finish(at(510_000));
        assertEquals(Match.Phase.FINISHED, done.phase);
        assertEquals(null, done.timing);
        assertEquals(1, done.score(true));
        assertThrows(IllegalStateException.class, () -> done.record(Match.Kind.GOAL, true, at(0)));
    }

    @Test
    public void theClockAnchorAsksForVerificationAfterABootChangeAndIsReanchored() {
        Match playing = ready().start(at(1_000)).record(Match.Kind.YELLOW, false, at(61_000));
        assertEquals(120_000, playing.elapsed(at(121_000)));
        ClockReading rebooted = new ClockReading(5_000_000, 50, "boot-b");
        assertTrue(playing.needsClockVerification(rebooted));
        assertTrue(playing.needsClockVerification(at(500)));
        assertThrows(Match.ClockNeedsVerification.class, () -> playing.elapsed(rebooted));
        assertThrows(Match.ClockNeedsVerification.class, () -> playing.undo(rebooted));
        assertThrows(Match.ClockNeedsVerification.class, () -> playing.finish(rebooted));
        assertThrows(IllegalArgumentException.class, () -> playing.verifyClock(rebooted, 59_000));
        assertThrows(IllegalArgumentException.class, () -> playing.verifyClock(rebooted, 86_400_001));
        Match verified = playing.verifyClock(rebooted, 600_000);
        assertFalse(verified.needsClockVerification(rebooted));
        assertEquals(610_000, verified.elapsed(new ClockReading(5_010_000, 10_050, "boot-b")));
        assertEquals(playing.revision + 1, verified.revision);
        assertThrows(IllegalStateException.class, () -> ready().verifyClock(rebooted, 0));
        // A match started on wall time cannot take wall-clock changes once it has an anchor.
        assertThrows(Match.ClockNeedsVerification.class, () -> verified.record(Match.Kind.GOAL, true, 7_000_000L));
        Match wall = Match.create("A", "B", 10, 25, 5, false, 0L).start(1_000L);
        assertTrue(wall.needsClockVerification(at(0)));
        assertEquals(4_000, wall.elapsed(5_000L));
    }

    @Test
    public void limitsAreEnforced() {
        assertThrows(IllegalArgumentException.class, () -> Match.create("x".repeat(41), "B", 12, 30, 5, false, 0L));
        assertThrows(IllegalArgumentException.class, () -> Match.create(" ", "B", 12, 30, 5, false, 0L));
        assertThrows(IllegalArgumentException.class, () -> Match.create("A", "B", 8, 30, 5, false, 0L));
        assertThrows(IllegalArgumentException.class, () -> Match.create("A", "B", 12, 121, 5, false, 0L));
        assertThrows(IllegalArgumentException.class, () -> Match.create("A", "B", 12, 30, 7, false, 0L));
        assertThrows(IllegalArgumentException.class, () -> Match.create("A", "B", 12, 30, 5, false, null, TeamColor.RED, at(0)));
        assertEquals("Hawks", Match.create("  Hawks ", "B", 12, 30, 5, false, 0L).home);
        Match full = ready().start(at(0));
        for (int i = 0; i < 256; i++) full = full.record(Match.Kind.GOAL, i % 2 == 0, at(i));
        Match capped = full;
        assertThrows(IllegalStateException.class, () -> capped.record(Match.Kind.RED, true, at(300)));
    }

    @Test
    public void defaultMinutesFollowTheAgeGroups() {
        int[] expected = {25, 25, 30, 30, 35, 35, 40, 40, 45, 45, 45};
        for (int age = 9; age <= 19; age++) assertEquals(expected[age - 9], Match.defaultMinutes(age, false));
        assertEquals(35, Match.defaultMinutes(12, true));
        assertEquals(30, Match.defaultMinutes(11, true));
        assertThrows(IllegalArgumentException.class, () -> Match.defaultMinutes(20, false));
    }
}
