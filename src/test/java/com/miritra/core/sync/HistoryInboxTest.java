/*
 * Tests HistoryInbox.process, which reads a batch of Incoming items and applies them to a Store
 * holding one HistoryState. Each item is a path, a digest and a lazily encoded payload. Snapshot
 * paths end in the sender's source, and ack paths in the sender and the receiver. The batch
 * returns a Result of four counts and reports each ack it wants sent through the callback. Memory
 * keeps the state in a field, and snapshot wraps another device's packet as a valid item.
 */
package com.miritra.core.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.miritra.core.Archive;
import com.miritra.core.Match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HistoryInboxTest {
    private static final String ROOT = "/miritra/history/v1/";

    /** A store in memory, as HistoryRepository keeps it on disk. */
    private static final class Memory implements HistoryInbox.Store {
        HistoryState state;

        Memory(HistoryState state) { this.state = state; }

        @Override public HistoryState read() { return state; }
        /**
         * receive and acknowledge replace state with the value they return.
         */
        @Override public HistoryState receive(HistoryState.Packet packet) { return state = state.receive(packet); }
        @Override public void acknowledge(String digest, boolean watch) throws Exception {
            state = state.acknowledge(digest, watch);
        }
    }

    private static HistoryInbox.Incoming snapshot(HistoryState from) throws Exception {
        HistoryState.Packet packet = from.outbound(true);
        // The path ends in the sender's source and the digest matches the payload, so process
        // accepts the item.
        HistoryInbox.Item item = new HistoryInbox.Item(ROOT + "snapshot/" + from.source, packet.digest(), packet::encode);
        return () -> item;
    }

    private static HistoryState device() {
        return HistoryState.fresh(Archive.empty().save(
                Match.create("A", "B", 12, 30, 5, false, 0L).start(1L).finish(2L))).enabled(true);
    }

    @Test
    public void snapshotsAreSavedAndAcknowledgedAndAcksApplied() throws Exception {
        Memory store = new Memory(device());
        HistoryState watch = device();
        List<String> acks = new ArrayList<>();
        String mine = store.state.outbound(false).digest();
        // Four items: the watch's snapshot, an ack from the watch for this device's own digest, a
        // snapshot path with a trailing slash, and a path outside ROOT.
        HistoryInbox.Result result = HistoryInbox.process(List.of(snapshot(watch),
                () -> new HistoryInbox.Item(ROOT + "ack/" + watch.source + "/" + store.state.source, mine, null),
                () -> new HistoryInbox.Item(ROOT + "snapshot/" + store.state.source + "/", mine, null),
                () -> new HistoryInbox.Item("/other/path", mine, null)),
                store, false, (source, peer, digest) -> acks.add(source + "/" + peer));
        // Across these tests the four counts behave as handled, failed, skipped and pending. Here
        // the snapshot and the ack are handled and the two bad paths are skipped.
        assertEquals(new HistoryInbox.Result(2, 0, 2, 0), result);
        // Saving the watch's snapshot asks for one ack to be sent back, from this device to the
        // watch.
        assertEquals(List.of(store.state.source + "/" + watch.source), acks);
        assertEquals(mine, store.state.acknowledgedDigest);
    }

    @Test
    public void badItemsFailAloneAndTheFifthNewPeerIsRefused() throws Exception {
        Memory store = new Memory(device());
        HistoryState watch = device();
        // The declared digest does not match the payload.
        HistoryInbox.Incoming wrongDigest = () -> new HistoryInbox.Item(ROOT + "snapshot/" + watch.source,
                "A".repeat(64), () -> watch.outbound(true).encode());
        // The path names a different source from the one inside the packet.
        HistoryInbox.Incoming wrongSource = () -> new HistoryInbox.Item(ROOT + "snapshot/" + device().source,
                watch.outbound(true).digest(), () -> watch.outbound(true).encode());
        List<HistoryInbox.Incoming> items = new ArrayList<>(List.of(wrongDigest, wrongSource));
        for (int i = 0; i < 5; i++) items.add(snapshot(device()));
        HistoryInbox.Result result = HistoryInbox.process(items, store, false, (source, peer, digest) -> { });
        // The four new devices accepted first are received, while both bad items and the fifth new
        // device fail; one failure does not stop the batch.
        assertEquals(new HistoryInbox.Result(4, 3, 0, 0), result);
        assertEquals(4, store.state.peers.size());
        // A batch of 65 items is refused as a whole.
        assertThrows(IllegalArgumentException.class, () -> HistoryInbox.process(
                Collections.nCopies(65, wrongDigest), store, false, (source, peer, digest) -> { }));
        // With sharing disabled, a snapshot is skipped rather than received.
        Memory off = new Memory(device().enabled(false));
        assertEquals(new HistoryInbox.Result(0, 0, 1, 0), HistoryInbox.process(List.of(snapshot(watch)), off, false,
                (source, peer, digest) -> { }));
    }

    @Test
    public void itemsPastTheThirtySecondBudgetArePending() throws Exception {
        Memory store = new Memory(device());
        // process reads this clock, in nanoseconds, through its last argument.
        long[] now = {0};
        HistoryInbox.Incoming slow = () -> {
            // Each read advances the clock by 20 seconds.
            now[0] += 20_000_000_000L;
            return snapshot(device()).read();
        };
        HistoryInbox.Result result = HistoryInbox.process(List.of(slow, slow, slow, slow), store, false,
                (source, peer, digest) -> { }, () -> now[0]);
        // After two reads the clock stands at 40 seconds, and the remaining two items are left
        // pending.
        assertEquals(new HistoryInbox.Result(2, 0, 0, 2), result);
    }
}
