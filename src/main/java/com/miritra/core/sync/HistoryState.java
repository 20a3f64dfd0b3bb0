/*
 * Keeps this device's shared-history settings as an immutable value and turns it to and from
 * bytes. local is the device's own archive, and peers holds the finished histories received from
 * up to four paired devices. outbound builds the Packet this device publishes; receive merges a
 * paired device's packet, applying the union of cleared IDs to local and to every peer;
 * acknowledge records the digest of a packet a paired device saved. encode and decode use a
 * magic-prefixed binary form with length-prefixed archives, check every field on read, and turn
 * any runtime failure into IOException.
 */
package com.miritra.core.sync;

import com.miritra.core.Archive;
import com.miritra.core.Match;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * This device's saved history, its sharing setting and the finished histories of paired devices.
 * Every change returns a new state.
 */
public final class HistoryState {
    /**
     * The saved state and the packet use different magic numbers, so neither can be decoded as the
     * other.
     */
    private static final int MAGIC = 0x544C5301;
    private static final int PACKET_MAGIC = 0x544C5001;
    /**
     * Enforced both by the constructor and by decode.
     */
    private static final int MAX_PEERS = 4;
    /** HistoryRepository reads at most this many bytes. */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /** An archive of at most 4 MiB and a header of at most 128 bytes; HistoryTransport's cap. */
    private static final int MAX_ARCHIVE = 4 * 1024 * 1024;
    /**
     * 4,194,304 + 128 = 4,194,432 bytes for a whole encoded packet.
     */
    private static final int MAX_PACKET = MAX_ARCHIVE + 128;

    /** This device's id, UUID text. */
    public final String source;
    /** History sharing, off for a new state. */
    public final boolean enabled;
    /** This device's current match, its finished ones and its cleared IDs. */
    public final Archive local;
    /** Paired devices by source, at most four. */
    public final Map<String, Peer> peers;
    /** The digest of this device's outbound packet that a paired device saved, or null. */
    public final String acknowledgedDigest;

    /** A paired device's finished matches, and whether it is a watch. */
    public record Peer(Archive history, boolean watch) {}

    /** What one device publishes: its finished matches and cleared IDs. */
    public record Packet(String source, boolean watch, Archive history) {
        /**
         * Lower-case hex of the SHA-256 of the encoded packet, always 64 characters, which is the
         * form decode requires for a stored acknowledgedDigest.
         */
        public String digest() throws IOException {
            try {
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two hex digits, so 32 digest bytes give 64 characters.
                for (byte value : MessageDigest.getInstance("SHA-256").digest(encode())) {
                    hex.append(String.format("%02x", value));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException error) {
                // Every Java platform must provide SHA-256.
                throw new AssertionError(error);
            }
        }

        /**
         * Layout: magic, source in modified UTF-8, watch flag, then the archive as a length and
         * its bytes.
         */
        public byte[] encode() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeInt(PACKET_MAGIC);
                out.writeUTF(source);
                out.writeBoolean(watch);
                writeArchive(out, history);
            }
            // The size is checked after encoding, so an oversized packet is fully built and then
            // refused.
            if (bytes.size() > MAX_PACKET) throw new IOException("History packet too large");
            return bytes.toByteArray();
        }

        public static Packet decode(byte[] value) throws IOException {
            // Checked before any parsing, so an oversized input is never read.
            if (value.length > MAX_PACKET) throw new IOException("History packet too large");
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
                if (in.readInt() != PACKET_MAGIC) throw new IOException("Unsupported history packet");
                // Only canonical lower-case UUID text is accepted as a sender.
                String source = uuid(in.readUTF());
                boolean watch = in.readBoolean();
                Archive history = readArchive(in);
                // Running matches stay on the device recording them.
                if (history.current() != null) throw new IOException("Unfinished shared match");
                // On a byte-array stream available() is the count of unread bytes, so any extra
                // bytes reject the packet.
                if (in.available() != 0) throw new IOException("Trailing history packet data");
                return new Packet(source, watch, history);
            } catch (RuntimeException error) {
                throw new IOException("Invalid history packet", error);
            }
        }
    }

    private HistoryState(String source, boolean enabled, Archive local, Map<String, Peer> peers,
                         String acknowledgedDigest) {
        // receive adding a fifth distinct sender throws IllegalStateException here rather than
        // dropping a peer.
        if (peers.size() > MAX_PEERS) throw new IllegalStateException("Shared device limit reached");
        this.source = source;
        this.enabled = enabled;
        this.local = local;
        // The sorted copy fixes the peer order, so encode writes the same bytes whatever map was
        // passed in.
        this.peers = Collections.unmodifiableMap(new TreeMap<>(peers));
        this.acknowledgedDigest = acknowledgedDigest;
    }

    /** Gives the text back when it is a UUID in its canonical lower-case form, else throws. */
    public static String uuid(String text) {
        // UUID.fromString accepts text whose toString differs, such as upper case, so the round
        // trip rejects those forms; null is tested first.
        if (text == null || !UUID.fromString(text).toString().equals(text)) {
            throw new IllegalArgumentException("Invalid history source");
        }
        return text;
    }

    /** A new device id with sharing off, no peers and nothing acknowledged. */
    public static HistoryState fresh(Archive archive) {
        return new HistoryState(UUID.randomUUID().toString(), false, archive, Map.of(), null);
    }

    /** Takes next as the local archive only while the stored one still equals expected. */
    public HistoryState replaceLocal(Archive expected, Archive next) throws IOException {
        // Compares encoded bytes, so a change made since expected was read fails instead of being
        // overwritten.
        if (!Arrays.equals(local.encode(), expected.encode())) {
            throw new IllegalStateException("History changed");
        }
        return new HistoryState(source, enabled, next, peers, acknowledgedDigest);
    }

    /** Clears this device's finished matches and every paired copy, keeping their IDs. */
    public HistoryState clearFinished() {
        Archive cleared = local.clearFinished();
        Set<String> ids = new HashSet<>(cleared.deleted);
        Map<String, Peer> next = new TreeMap<>();
        for (Map.Entry<String, Peer> entry : peers.entrySet()) {
            // Peer match IDs join the cleared set, so the next outbound packet tells each paired
            // device to drop these matches as well.
            for (Match match : entry.getValue().history().matches) ids.add(match.id);
            // Each peer keeps its watch flag but gets an empty archive.
            next.put(entry.getKey(), new Peer(Archive.empty(), entry.getValue().watch()));
        }
        return new HistoryState(source, enabled, new Archive(cleared.matches, ids), next,
                acknowledgedDigest);
    }

    public HistoryState enabled(boolean value) {
        return new HistoryState(source, value, local, peers, acknowledgedDigest);
    }

    /** Stores the sender's finished matches and applies its cleared IDs here. */
    public HistoryState receive(Packet packet) {
        Match running = local.current();
        // The union of this device's and the sender's cleared IDs is applied everywhere below.
        Set<String> cleared = new HashSet<>(local.deleted);
        cleared.addAll(packet.history().deleted);
        // This device's unfinished match is never touched, so its ID is never cleared here.
        if (running != null) cleared.remove(running.id);
        // Example: local holds finished A and B and the packet clears B; local then keeps A, and B
        // stays in its deleted set.
        Archive nextLocal = new Archive(without(local.matches, cleared), cleared);
        Map<String, Peer> next = new TreeMap<>();
        for (Map.Entry<String, Peer> entry : peers.entrySet()) {
            // Peer archives are rebuilt with empty deleted sets; cleared IDs are kept only in
            // local.
            next.put(entry.getKey(), new Peer(new Archive(without(entry.getValue().history().matches,
                    cleared), Set.of()), entry.getValue().watch()));
        }
        // The sender's entry is replaced whole; an unknown sender adds a peer and may reach the
        // four-peer limit.
        next.put(packet.source(), new Peer(new Archive(without(packet.history().matches, cleared),
                Set.of()), packet.watch()));
        return new HistoryState(source, enabled, nextLocal, next, acknowledgedDigest);
    }

    private static List<Match> without(List<Match> matches, Set<String> cleared) {
        // Unfinished matches always pass; only a finished match whose ID is cleared is removed.
        return matches.stream().filter(match -> match.phase != Match.Phase.FINISHED
                || !cleared.contains(match.id)).toList();
    }

    /** A new state only when digest is this device's current outbound digest and not yet saved. */
    public HistoryState acknowledge(String digest, boolean watch) throws IOException {
        // A digest that no longer matches the current packet, or one already stored, returns this
        // same instance, meaning nothing changed.
        if (!outbound(watch).digest().equals(digest) || digest.equals(acknowledgedDigest)) return this;
        return new HistoryState(source, enabled, local, peers, digest);
    }

    /** This device's finished matches and cleared IDs, as published to paired devices. */
    public Packet outbound(boolean watch) {
        // Only FINISHED matches are published, together with all of this device's cleared IDs.
        return new Packet(source, watch, new Archive(local.matches.stream()
                .filter(match -> match.phase == Match.Phase.FINISHED).toList(), local.deleted));
    }

    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(source);
            out.writeBoolean(enabled);
            // A presence flag comes before the optional digest, so decode knows whether to read
            // it.
            out.writeBoolean(acknowledgedDigest != null);
            if (acknowledgedDigest != null) out.writeUTF(acknowledgedDigest);
            writeArchive(out, local);
            // The peer count, then each peer in sorted source order.
            out.writeInt(peers.size());
            for (Map.Entry<String, Peer> entry : peers.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().watch());
                writeArchive(out, entry.getValue().history());
            }
        }
        if (bytes.size() > MAX_BYTES) throw new IOException("History too large");
        return bytes.toByteArray();
    }

    public static HistoryState decode(byte[] value) throws IOException {
        if (value.length > MAX_BYTES) throw new IOException("History too large");
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
            if (in.readInt() != MAGIC) throw new IOException("Unsupported history");
            String source = uuid(in.readUTF());
            boolean enabled = in.readBoolean();
            String acknowledged = in.readBoolean() ? in.readUTF() : null;
            // The digest must be exactly 64 lower-case hex characters, as Packet.digest produces.
            if (acknowledged != null && !acknowledged.matches("[a-f0-9]{64}")) {
                throw new IOException("Invalid history digest");
            }
            Archive local = readArchive(in);
            int count = in.readInt();
            // A count outside 0 to 4 is rejected before any peer is read.
            if (count < 0 || count > MAX_PEERS) throw new IOException("Invalid peer count");
            Map<String, Peer> peers = new TreeMap<>();
            for (int i = 0; i < count; i++) {
                String peer = uuid(in.readUTF());
                boolean watch = in.readBoolean();
                Archive history = readArchive(in);
                // A peer equal to this device's own source, a peer with a running match, or a
                // repeated source (put returns the earlier value) fails.
                if (peer.equals(source) || history.current() != null
                        || peers.put(peer, new Peer(history, watch)) != null) {
                    throw new IOException("Invalid peer");
                }
            }
            // Trailing bytes after the last peer make the whole state invalid.
            if (in.available() != 0) throw new IOException("Trailing history data");
            return new HistoryState(source, enabled, local, peers, acknowledged);
        } catch (RuntimeException error) {
            throw new IOException("Invalid history", error);
        }
    }

    private static void writeArchive(DataOutputStream out, Archive archive) throws IOException {
        byte[] encoded = archive.encode();
        // Each archive is written as an int length followed by exactly that many bytes.
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    private static Archive readArchive(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checked against the bytes left before allocating, so a corrupt length cannot force a
        // large allocation.
        if (length < 0 || length > MAX_ARCHIVE || length > in.available()) {
            throw new IOException("Invalid archive length");
        }
        byte[] encoded = new byte[length];
        in.readFully(encoded);
        // Archive.decode may throw a runtime exception; both decode methods wrap it in
        // IOException.
        return Archive.decode(encoded);
    }
}
