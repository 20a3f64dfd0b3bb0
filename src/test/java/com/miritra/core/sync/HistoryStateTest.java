/*
 * Tests HistoryState, which holds a device's local Archive, the histories received from peers, its
 * source id and its last acknowledged digest, along with the Packet it sends. outbound builds a
 * packet of finished matches with a digest, and receive stores a peer's packet and applies the ids
 * it cleared. acknowledge takes only the current digest, clearFinished removes finished history
 * locally and from peer copies, and encode and decode save the whole state. Each operation returns
 * a state, which the tests keep by reassigning.
 */
package com.miritra.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.miritra.core.Archive;
import com.miritra.core.Match;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

public class HistoryStateTest {
    private static Match finished(String home) {
        // Created at 1,000 ms, started at 2,000 and finished at 3,000, so outbound packets include
        // it.
        return Match.create(home, "Owls", 12, 30, 5, false, 1_000L).start(2_000L).finish(3_000L);
    }

    private static HistoryState device(Match... matches) {
        Archive archive = Archive.empty();
        for (Match match : matches) archive = archive.save(match);
        return HistoryState.fresh(archive).enabled(true);
    }

    @Test
    public void outboundPacketsCarryFinishedMatchesWithAStableDigest() throws Exception {
        Match running = Match.create("Live", "Game", 12, 30, 5, false, 0L);
        HistoryState state = device(finished("Hawks"), running);
        HistoryState.Packet packet = state.outbound(true);
        // The running match is left out; only finished matches are sent.
        assertEquals(List.of("Hawks"), packet.history().matches.stream().map(match -> match.home).toList());
        // The digest is 64 lower-case hex characters and survives encode and decode unchanged.
        assertTrue(packet.digest().matches("[a-f0-9]{64}"));
        assertEquals(packet.digest(), HistoryState.Packet.decode(packet.encode()).digest());
        // The watch flag is part of what is digested, so the true and false packets differ.
        assertTrue(!packet.digest().equals(state.outbound(false).digest()));
        // A packet with a running match can be encoded, but decoding refuses it.
        byte[] withRunning = new HistoryState.Packet(state.source, true, Archive.empty().save(running)).encode();
        assertThrows(IOException.class, () -> HistoryState.Packet.decode(withRunning));
        byte[] trailing = Arrays.copyOf(packet.encode(), packet.encode().length + 1);
        assertThrows(IOException.class, () -> HistoryState.Packet.decode(trailing));
        // An upper-case source UUID is refused on decode.
        assertThrows(IOException.class, () -> HistoryState.Packet.decode(
                new HistoryState.Packet(UUID.randomUUID().toString().toUpperCase(), true, Archive.empty()).encode()));
    }

    @Test
    public void acknowledgementsTakeOnlyTheCurrentDigestOnce() throws Exception {
        HistoryState state = device(finished("Hawks"));
        // An unknown digest, or the digest of the packet with the other flag, leaves the state
        // untouched and returns the same instance.
        assertSame(state, state.acknowledge("0".repeat(64), false));
        assertSame(state, state.acknowledge(state.outbound(true).digest(), false));
        // Only the digest of outbound(false) is taken when acknowledging with false.
        HistoryState saved = state.acknowledge(state.outbound(false).digest(), false);
        assertEquals(state.outbound(false).digest(), saved.acknowledgedDigest);
        // Acknowledging the same digest again returns the same instance.
        assertSame(saved, saved.acknowledge(saved.acknowledgedDigest, false));
        assertNull(HistoryState.fresh(Archive.empty()).acknowledgedDigest);
    }

    @Test
    public void receivingStoresPeersAppliesClearedIdsAndKeepsTheRunningMatch() throws Exception {
        Match shared = finished("Shared");
        Match running = Match.create("Live", "Game", 12, 30, 5, false, 0L);
        HistoryState phone = device(shared, running);
        HistoryState watch = device(finished("Watch"));
        HistoryState other = device(shared);
        phone = phone.receive(watch.outbound(true)).receive(other.outbound(false));
        assertEquals(2, phone.peers.size());
        // peers are keyed by source and record whether the packet was flagged as coming from a
        // watch.
        assertTrue(phone.peers.get(watch.source).watch());
        // The watch clears a match whose ID the phone and another peer also hold.
        Archive clearing = new Archive(List.of(), Set.of(shared.id, running.id));
        phone = phone.receive(new HistoryState.Packet(watch.source, true, clearing));
        // The running match stays even though its id was cleared, while the finished shared match
        // is removed.
        assertEquals(List.of(running), phone.local.matches);
        // Only the finished match's id is added to the deleted set.
        assertEquals(Set.of(shared.id), phone.local.deleted);
        // The clear also reaches the copy stored for the other peer.
        assertEquals(List.of(), phone.peers.get(other.source).history().matches);
        // A peer's copy of a match this device cleared is not taken back.
        assertEquals(List.of(), phone.receive(other.outbound(false)).peers.get(other.source).history().matches);
        HistoryState full = phone;
        // Two more new devices bring the peers to four.
        for (int i = 0; i < 2; i++) full = full.receive(device().outbound(false));
        HistoryState limit = full;
        // A fifth peer throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> limit.receive(device().outbound(false)));
    }

    @Test
    public void clearingFinishedHistoryClearsPairedCopiesAndStopsAtTheLimit() throws Exception {
        Match mine = finished("Mine");
        HistoryState watch = device(finished("Watch"));
        // clearFinished removes this device's finished match and the watch's copy held as a peer,
        // and records both ids as deleted.
        HistoryState phone = device(mine).receive(watch.outbound(true)).clearFinished();
        assertEquals(List.of(), phone.peers.get(watch.source).history().matches);
        assertEquals(Set.of(mine.id, watch.local.matches.get(0).id), phone.local.deleted);
        // The next sync clears the watch's own copy.
        assertEquals(List.of(), watch.receive(phone.outbound(false)).local.matches);
        List<String> ids = new ArrayList<>();
        // With 10,000 deleted ids already held, clearing mine would add one more, and that is
        // refused.
        for (int i = 0; i < 10_000; i++) ids.add(UUID.randomUUID().toString());
        HistoryState crowded = HistoryState.fresh(new Archive(List.of(mine), Set.copyOf(ids)));
        assertThrows(IllegalArgumentException.class, crowded::clearFinished);
    }

    @Test
    public void theSavedFormRoundTripsAndRefusesStaleOrBrokenData() throws Exception {
        Match match = finished("Hawks");
        // The saved form includes a peer and an acknowledged digest, so both must survive the
        // round trip.
        HistoryState state = device(match).receive(device(finished("Watch")).outbound(true));
        state = state.acknowledge(state.outbound(false).digest(), false);
        HistoryState decoded = HistoryState.decode(state.encode());
        // Encoding the decoded state gives the same bytes again.
        assertTrue(Arrays.equals(state.encode(), decoded.encode()));
        assertEquals(state.acknowledgedDigest, decoded.acknowledgedDigest);
        byte[] trailing = Arrays.copyOf(state.encode(), state.encode().length + 1);
        assertThrows(IOException.class, () -> HistoryState.decode(trailing));
        assertThrows(IOException.class, () -> HistoryState.decode(new byte[] {1, 2, 3}));
        HistoryState current = state;
        // replaceLocal refuses when the first archive passed is not the current local one.
        assertThrows(IllegalStateException.class, () -> current.replaceLocal(Archive.empty(), Archive.empty()));
        // With the current local archive passed first, the second archive replaces it.
        assertEquals(Archive.empty().matches, state.replaceLocal(state.local, Archive.empty()).local.matches);
        // uuid accepts only the lower-case form, and a source in that form passes through
        // unchanged.
        assertThrows(IllegalArgumentException.class, () -> HistoryState.uuid("ABCDEF00-0000-4000-8000-000000000000"));
        assertEquals(state.source, HistoryState.uuid(state.source));
    }
}
