/*
 * Holds an immutable snapshot of saved matches plus the IDs of cleared ones, and converts it to
 * and from a compact binary form. Each change builds a new Archive, so the constructor's checks
 * run on every result: size limits, unique IDs, no cleared ID among the matches, at most one
 * unfinished match, and UUID-shaped cleared IDs. encode always writes the newest format, while
 * decode accepts all three markers and fills in defaults for fields that older formats lack.
 */
package com.miritra.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Versioned binary archive of matches and cleared match IDs.
 */
public final class Archive {
    // Format versions: 2 adds the clock anchor, 3 adds team colours
    private static final int MAGIC_V1 = 0x544C0001;
    private static final int MAGIC_V2 = 0x544C0002;
    private static final int MAGIC_V3 = 0x544C0003;
    /**
     * These caps bound both the constructor and decode, so a damaged count field cannot drive a
     * huge loop, and encoded data stays within 4 MiB on both sides.
     */
    private static final int MAX_MATCHES = 200;
    private static final int MAX_DELETED = 10_000;
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    /** Saved matches, newest first. */
    public final List<Match> matches;

    /** IDs of cleared matches. */
    public final Set<String> deleted;

    public Archive(List<Match> matches, Set<String> deleted) {
        if (matches.size() > MAX_MATCHES || deleted.size() > MAX_DELETED) {
            throw new IllegalArgumentException("Archive limit reached");
        }
        Set<String> ids = new HashSet<>();
        int live = 0;
        for (Match match : matches) {
            // A match is refused if its ID repeats in the list or was already cleared, so a
            // cleared match cannot come back through save or decode.
            if (!ids.add(match.id) || deleted.contains(match.id)) {
                throw new IllegalArgumentException("Duplicate or deleted match");
            }
            if (match.phase != Match.Phase.FINISHED) {
                live++;
            }
        }
        // At most one unfinished match
        if (live > 1) {
            throw new IllegalArgumentException("Another match is active");
        }
        for (String id : deleted) {
            // Called only for its exception: a cleared ID that is not a UUID string throws
            // IllegalArgumentException, which decode reports as IOException.
            UUID.fromString(id);
        }
        // The unmodifiable copies stop callers from editing the public fields and bypassing these
        // checks.
        this.matches = List.copyOf(matches);
        this.deleted = Set.copyOf(deleted);
    }

    /** Returns an archive with no matches. */
    public static Archive empty() {
        return new Archive(Collections.emptyList(), Collections.emptySet());
    }

    /** Returns the unfinished match, or null. */
    public Match current() {
        // The constructor allows at most one unfinished match, so the first one found is the only
        // one.
        return matches.stream()
                .filter(match -> match.phase != Match.Phase.FINISHED)
                .findFirst()
                .orElse(null);
    }

    /** Saves a match by ID. */
    public Archive save(Match match) {
        if (deleted.contains(match.id)) {
            // No silent ID reuse
            throw new IllegalArgumentException("Match was cleared");
        }
        List<Match> next = new ArrayList<>();
        boolean replaced = false;
        for (Match old : matches) {
            if (old.id.equals(match.id)) {
                // An equal revision replaces the stored match; only a lower one fails, so stored
                // revision 3 accepts 3 or 4 but rejects 2.
                if (match.revision < old.revision) {
                    // Reject older revisions
                    throw new IllegalArgumentException("Stale match");
                }
                // A replaced match keeps its position, and only a new ID goes to the front: with
                // [B, A], saving a new C gives [C, B, A].
                next.add(match);
                replaced = true;
                continue;
            }
            next.add(old);
        }
        if (!replaced) {
            next.add(0, match);
        }
        // The constructor re-applies the limits here, so saving a 201st match or a second
        // unfinished one throws.
        return new Archive(next, deleted);
    }

    /** Removes finished matches and records their IDs. */
    public Archive clearFinished() {
        List<Match> next = new ArrayList<>();
        Set<String> ids = new HashSet<>(deleted);
        for (Match match : matches) {
            if (match.phase == Match.Phase.FINISHED) {
                // Finished IDs join the deleted set, which makes later saves of those IDs fail; if
                // the set would exceed MAX_DELETED, the constructor throws.
                ids.add(match.id);
            } else {
                next.add(match);
            }
        }
        return new Archive(next, ids);
    }

    /** Encodes to a versioned byte array. */
    public byte[] encode() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC_V3);
            // The format carries no field names, so this write order must match decode and
            // readEvents exactly.
            out.writeInt(matches.size());
            for (Match match : matches) {
                out.writeUTF(match.id);
                out.writeUTF(match.home);
                out.writeUTF(match.away);
                out.writeUTF(match.homeColor.name());
                out.writeUTF(match.awayColor.name());
                out.writeInt(match.age);
                out.writeInt(match.minutes);
                out.writeInt(match.breakMinutes);
                out.writeBoolean(match.northAtlantic);
                out.writeInt(match.period);
                out.writeInt(match.revision);
                out.writeUTF(match.phase.name());
                out.writeLong(match.startedAt);
                out.writeLong(match.frozenElapsed);
                out.writeLong(match.updatedAt);
                out.writeInt(match.events.size());
                for (Match.Event event : match.events) {
                    out.writeUTF(event.id());
                    out.writeUTF(event.kind().name());
                    out.writeBoolean(event.home());
                    out.writeInt(event.period());
                    out.writeLong(event.elapsed());
                    out.writeLong(event.at());
                }
                out.writeBoolean(match.timing != null);
                if (match.timing != null) {
                    out.writeUTF(match.timing.boot());
                    out.writeLong(match.timing.uptime());
                    out.writeLong(match.timing.elapsed());
                }
            }
            out.writeInt(deleted.size());
            // Sorted order gives identical bytes for identical contents, whatever the set's
            // iteration order.
            for (String id : new TreeSet<>(deleted)) {
                out.writeUTF(id);
            }
        }
        // The size is checked after the whole stream is written, so an archive that decode would
        // refuse is never returned.
        if (bytes.size() > MAX_BYTES) {
            throw new IOException("Archive too large");
        }
        return bytes.toByteArray();
    }

    /**
     * A negative or above-max count becomes IOException before any loop uses it; for example, a
     * match count of 201 fails at once.
     */
    private static int count(DataInputStream in, int max) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > max) {
            throw new IOException("Invalid archive count");
        }
        return value;
    }

    /** Decodes a current or older archive. */
    public static Archive decode(byte[] value) throws IOException {
        if (value.length > MAX_BYTES) {
            throw new IOException("Archive too large");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(value))) {
            int magic = in.readInt();
            if (magic != MAGIC_V1 && magic != MAGIC_V2 && magic != MAGIC_V3) {
                throw new IOException("Unsupported archive");
            }
            List<Match> matches = new ArrayList<>();
            int matchCount = count(in, MAX_MATCHES);
            for (int i = 0; i < matchCount; i++) {
                String id = in.readUTF();
                String home = in.readUTF();
                String away = in.readUTF();
                // Archives before colours default to blue and red
                TeamColor homeColor = magic == MAGIC_V3 ? TeamColor.valueOf(in.readUTF()) : TeamColor.BLUE;
                TeamColor awayColor = magic == MAGIC_V3 ? TeamColor.valueOf(in.readUTF()) : TeamColor.RED;
                int age = in.readInt();
                int minutes = in.readInt();
                int breakMinutes = in.readInt();
                boolean northAtlantic = in.readBoolean();
                int period = in.readInt();
                int revision = in.readInt();
                Match.Phase phase = Match.Phase.valueOf(in.readUTF());
                long startedAt = in.readLong();
                long frozenElapsed = in.readLong();
                long updatedAt = in.readLong();
                List<Match.Event> events = readEvents(in);
                // Older archives have no anchor
                Match.Timing timing = magic != MAGIC_V1 && in.readBoolean()
                        ? new Match.Timing(in.readUTF(), in.readLong(), in.readLong())
                        : null;
                // Match's constructor validates every field, so out-of-range values throw here and
                // reach the catch below.
                matches.add(new Match(id, home, away, age, minutes, breakMinutes, northAtlantic, period,
                        revision, phase, startedAt, frozenElapsed, updatedAt, events, timing,
                        homeColor, awayColor));
            }
            Set<String> deleted = new HashSet<>();
            int deletedCount = count(in, MAX_DELETED);
            for (int i = 0; i < deletedCount; i++) {
                if (!deleted.add(in.readUTF())) {
                    throw new IOException("Duplicate deletion");
                }
            }
            // The byte-array stream reports exactly the unread bytes, so leftover data after the
            // last cleared ID fails instead of being ignored.
            if (in.available() != 0) {
                throw new IOException("Trailing archive data");
            }
            return new Archive(matches, deleted);
        } catch (RuntimeException error) {
            throw new IOException("Invalid archive", error);
        }
    }

    private static List<Match.Event> readEvents(DataInputStream in) throws IOException {
        List<Match.Event> events = new ArrayList<>();
        int eventCount = count(in, Match.MAX_EVENTS);
        for (int i = 0; i < eventCount; i++) {
            // Arguments are read left to right, matching the event write order in encode.
            events.add(new Match.Event(in.readUTF(), Match.Kind.valueOf(in.readUTF()),
                    in.readBoolean(), in.readInt(), in.readLong(), in.readLong()));
        }
        return events;
    }
}
