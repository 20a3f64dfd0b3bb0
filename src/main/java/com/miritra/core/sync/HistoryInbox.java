/*
 * process handles up to 64 incoming items in order and counts each as completed, ignored (not
 * applicable here) or failed (any exception). A 30-second budget from an injectable clock is
 * checked before each item; once it is exceeded, the remaining items are reported as pending. For
 * every item, handle re-reads the store state. Snapshot paths decode a peer's packet, pass it to
 * store.receive and then acknowledge it back; ack paths mark a digest as acknowledged.
 */
package com.miritra.core.sync;

import java.io.IOException;
import java.util.List;
import java.util.function.LongSupplier;

/** Bounds and validates incoming history items before their payload is read. */
public final class HistoryInbox {
    public static final String ROOT = "/miritra/history/v1/";

    public interface Payload { byte[] read() throws Exception; }
    public record Item(String path, String digest, Payload payload) {}
    public interface Incoming { Item read() throws Exception; }

    /**
     * pending counts items not attempted because time ran out; the three-argument form is for a
     * batch that finished.
     */
    public record Result(int completed, int failed, int ignored, int pending) {
        public Result(int completed, int failed, int ignored) {
            this(completed, failed, ignored, 0);
        }
    }

    public interface Store {
        HistoryState read() throws Exception;
        HistoryState receive(HistoryState.Packet packet) throws Exception;
        void acknowledge(String digest, boolean watch) throws Exception;
    }

    private HistoryInbox() {}

    public static Result process(
            List<Incoming> items, Store store, boolean watch, Acknowledgments acks)
            throws InterruptedException {
        return process(items, store, watch, acks, System::nanoTime);
    }

    /**
     * The clock is a parameter so the deadline can be driven by a test clock.
     */
    static Result process(
            List<Incoming> items,
            Store store,
            boolean watch,
            Acknowledgments acks,
            LongSupplier clock)
            throws InterruptedException {
        if (items.size() > 64) {
            throw new IllegalArgumentException("Too many history items");
        }
        long start = clock.getAsLong();
        int completed = 0, failed = 0, ignored = 0;
        for (int i = 0; i < items.size(); i++) {
            // The deadline is 30,000,000,000 ns and is checked only between items; if it has
            // passed when i is 2 of 10 items, 8 are reported as pending.
            if (clock.getAsLong() - start >= 30_000_000_000L) {
                return new Result(completed, failed, ignored, items.size() - i);
            }
            Incoming incoming = items.get(i);
            try {
                if (handle(incoming.read(), store, watch, acks)) completed++;
                else ignored++;
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw exception;
            } catch (Exception exception) {
                // Any other failure counts against this item and processing moves on.
                failed++;
            }
        }
        return new Result(completed, failed, ignored);
    }

    private static boolean handle(
            Item item, Store store, boolean watch, Acknowledgments acks)
            throws Exception {
        HistoryState state = store.read();
        // When history is disabled, every item is ignored.
        if (!state.enabled) return false;
        if (item.path() == null || !item.path().startsWith(ROOT)) return false;
        // The -1 limit keeps trailing empty segments, so ROOT + "snapshot/x/" splits into three
        // parts and is ignored rather than treated as a snapshot.
        String[] parts = item.path().substring(ROOT.length()).split("/", -1);
        if (parts.length == 2 && parts[0].equals("snapshot")) {
            HistoryState.uuid(parts[1]);
            // A snapshot carrying this device's own source is ignored.
            if (parts[1].equals(state.source)) return false;
            if (!state.peers.containsKey(parts[1])) {
                // A new peer is refused once four peers are known; snapshots from peers already
                // known are always accepted.
                if (state.peers.size() >= 4)
                    throw new IOException("Shared device limit reached");
            }
            // The digest is validated before the payload is read, so malformed items never trigger
            // a payload read.
            digest(item.digest());
            if (item.payload() == null) throw new IOException("History asset missing");
            HistoryState.Packet packet = HistoryState.Packet.decode(item.payload().read());
            // The packet's own source and digest must match the path segment and the item's
            // digest.
            if (!packet.source().equals(parts[1]) || !packet.digest().equals(item.digest())) {
                throw new IOException("History identity mismatch");
            }
            HistoryState updated = store.receive(packet);
            // The acknowledgment is sent only after receive succeeds, using the source from the
            // updated state as the sender.
            acks.send(updated.source, packet.source(), item.digest());
            return true;
        }
        if (parts.length == 3 && parts[0].equals("ack")) {
            HistoryState.uuid(parts[1]);
            HistoryState.uuid(parts[2]);
            // An ack must be addressed to this device in the last segment and come from a
            // different device in the middle segment.
            if (!parts[2].equals(state.source) || parts[1].equals(state.source)) return false;
            digest(item.digest());
            store.acknowledge(item.digest(), watch);
            return true;
        }
        return false;
    }

    public interface Acknowledgments {
        void send(String source, String peer, String digest) throws Exception;
    }

    private static void digest(String value) throws IOException {
        // Exactly 64 lowercase hex characters are accepted; uppercase or any other length fails.
        if (value == null || !value.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid history digest");
        }
    }
}
