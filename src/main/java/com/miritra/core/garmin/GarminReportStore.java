/*
 * Keeps an in-memory snapshot of saved reports and deleted report IDs that mirrors a byte image on
 * a Disk. The last bytes read or written serve as the expected value for compare-and-write.
 * Construction calls reload. Each change first checks that the disk still holds the expected
 * bytes, then builds a new immutable snapshot, encodes it and writes it. Only after the write does
 * the store swap its expected bytes and state. Deleted IDs act as tombstones, so a report removed
 * once is answered with deleted rather than stored again.
 */
package com.miritra.core.garmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** Durable completed Garmin reports and deletion tombstones. */
public final class GarminReportStore {
    /**
     * MAX_REPORTS limits both accept and decode; MAX_BYTES limits both the encoded image and any
     * image read back.
     */
    public static final int MAX_REPORTS = 200, MAX_BYTES = 3 * 1024 * 1024;

    /**
     * Only saved writes to disk; deleted means the ID is tombstoned and duplicate means it is
     * already stored.
     */
    public enum Outcome { saved, duplicate, deleted }
    public record Saved(GarminFinishedRecord record, String modelName) {}
    private record Snapshot(List<Saved> reports, Set<UUID> deleted) {}

    public interface Disk {
        byte[] read() throws Exception;
        void compareAndWrite(byte[] expected, byte[] replacement) throws Exception;
    }

    public static final int MAX_DELETED = 10_000;
    /**
     * Written first by encode and checked first by decode, so images with any other leading int
     * are rejected as unsupported.
     */
    private static final int MAGIC = 0x544C4701;
    private final Disk disk;
    /**
     * Bytes last loaded or persisted, or null while the disk has never held an image; this is the
     * baseline for change detection and compare-and-write.
     */
    private byte[] expected;
    private Snapshot state = new Snapshot(Collections.emptyList(), Collections.emptySet());

    public GarminReportStore(Disk disk) throws Exception {
        this.disk = Objects.requireNonNull(disk);
        reload();
    }

    /**
     * The returned collections come from List.copyOf, Set.copyOf or Collections.empty*, so callers
     * cannot modify store state through them.
     */
    public synchronized List<Saved> reports() { return state.reports(); }
    public synchronized Set<UUID> deletedIDs() { return state.deleted(); }

    public synchronized void reload() throws Exception {
        byte[] loaded = disk.read();
        if (loaded == null) {
            // Once an image has been seen, its disappearance is an error rather than an empty
            // history.
            if (expected != null) throw new IOException("Garmin history disappeared");
            return;
        }
        // Identical bytes skip decoding and keep the current state object.
        if (Arrays.equals(expected, loaded)) return;
        // Decoding happens before assignment, so a corrupt image throws and leaves expected and
        // state as they were.
        Snapshot decoded = decode(loaded);
        expected = loaded.clone();
        state = decoded;
    }

    private void unchanged() throws Exception {
        // A fresh read is compared with the baseline; Arrays.equals treats two nulls as equal, so
        // a store that never had data and still has none passes.
        if (!Arrays.equals(expected, disk.read()))
            throw new IOException("Garmin history changed; reload before continuing");
    }

    public synchronized Outcome accept(byte[] payload, UUID deviceID, String modelName)
            throws Exception {
        unchanged();
        // Constructing the record parses the payload, so a bad payload throws before any other
        // check.
        GarminFinishedRecord record = new GarminFinishedRecord(payload, deviceID);
        // The tombstone check comes before the duplicate check; decode ensures that no ID appears
        // in both.
        if (state.deleted().contains(record.id)) return Outcome.deleted;
        if (state.reports().stream().anyMatch(saved -> saved.record().id.equals(record.id)))
            return Outcome.duplicate;
        // Capacity is checked after deduplication, so a full store still answers duplicate or
        // deleted.
        if (state.reports().size() >= MAX_REPORTS)
            throw new IOException("Garmin history capacity reached");
        // The model name is validated only when a new report will actually be stored.
        String model = validModel(modelName);
        ArrayList<Saved> updated = new ArrayList<>(state.reports());
        updated.add(new Saved(record, model));
        persist(new Snapshot(List.copyOf(updated), state.deleted()));
        return Outcome.saved;
    }

    public synchronized void delete(Set<UUID> ids) throws Exception {
        unchanged();
        HashSet<UUID> newDeleted = new HashSet<>(state.deleted());
        ArrayList<Saved> survivors = new ArrayList<>();
        for (Saved saved : state.reports()) {
            // Only IDs of currently stored reports become tombstones; unknown IDs in the set are
            // ignored.
            if (ids.contains(saved.record().id)) newDeleted.add(saved.record().id);
            else survivors.add(saved);
        }
        // If nothing matched, nothing is written, so deleting unknown IDs never adds a tombstone.
        if (survivors.size() == state.reports().size()) return;
        // The limit applies to the total after adding: 9,999 existing tombstones plus 2 new ones
        // gives 10,001, which throws before anything is written.
        if (newDeleted.size() > MAX_DELETED) throw new IOException("Garmin deletion capacity reached");
        persist(new Snapshot(List.copyOf(survivors), Set.copyOf(newDeleted)));
    }

    public synchronized void clear() throws Exception {
        // On an empty store the set is empty, and delete returns at the unchanged-size check.
        delete(new HashSet<>(state.reports().stream().map(saved -> saved.record().id).toList()));
    }

    private void persist(Snapshot candidate) throws Exception {
        byte[] replacement = encode(candidate);
        // Clones are passed so the Disk cannot alter the store's copies; the expected value is
        // null on the first write.
        disk.compareAndWrite(expected == null ? null : expected.clone(), replacement.clone());
        // Both fields are updated only after compareAndWrite returns, so a failed write leaves the
        // store on its previous image.
        expected = replacement;
        state = candidate;
    }

    private static String validModel(String name) throws IOException {
        if (name == null) throw new IOException("Missing Garmin model");
        name = name.strip();
        // The name is stripped first and then limited by code points, so " X " is stored as "X",
        // and 100 supplementary characters are accepted.
        if (name.isEmpty() || name.codePointCount(0, name.length()) > 100)
            throw new IOException("Invalid Garmin model");
        return name;
    }

    /**
     * Each ID takes 16 bytes, with the most significant half first.
     */
    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    private static UUID uuid(DataInputStream input) throws IOException {
        return new UUID(input.readLong(), input.readLong());
    }

    /**
     * Layout: magic, report count, then for each report the device ID, the model as modified
     * UTF-8, and the payload length and bytes; then the deletion count and the deleted IDs.
     */
    private static byte[] encode(Snapshot candidate) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(output)) {
            out.writeInt(MAGIC);
            out.writeInt(candidate.reports().size());
            for (Saved saved : candidate.reports()) {
                uuid(out, saved.record().deviceID);
                out.writeUTF(saved.modelName());
                byte[] payload = saved.record().normalizedPayload();
                out.writeInt(payload.length);
                out.write(payload);
            }
            out.writeInt(candidate.deleted().size());
            // Sorting with TreeSet makes the same set always encode to the same bytes, which
            // matters because change detection compares raw bytes.
            for (UUID id : new TreeSet<>(candidate.deleted())) uuid(out, id);
        }
        if (output.size() > MAX_BYTES) throw new IOException("Garmin history exceeds storage limit");
        return output.toByteArray();
    }

    private static Snapshot decode(byte[] bytes) throws Exception {
        if (bytes.length > MAX_BYTES) throw new IOException("Garmin history exceeds storage limit");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (input.readInt() != MAGIC) throw new IOException("Unsupported Garmin history");
            int reportCount = input.readInt();
            if (reportCount < 0 || reportCount > MAX_REPORTS)
                throw new IOException("Invalid Garmin report count");
            ArrayList<Saved> reports = new ArrayList<>();
            HashSet<UUID> ids = new HashSet<>();
            for (int i = 0; i < reportCount; i++) {
                UUID device = uuid(input);
                String model = validModel(input.readUTF());
                int length = input.readInt();
                // The length is checked against the bytes remaining before allocation, so a bogus
                // length cannot force a large array.
                if (length < 0 || length > GarminFinishedRecord.MAXIMUM_BYTES || length > input.available())
                    throw new IOException("Invalid Garmin payload length");
                byte[] part = new byte[length];
                input.readFully(part);
                GarminFinishedRecord record = new GarminFinishedRecord(part, device);
                // A repeated report ID anywhere in the image rejects the whole image.
                if (!ids.add(record.id)) throw new IOException("Duplicate Garmin report");
                reports.add(new Saved(record, model));
            }
            int deletedCount = input.readInt();
            if (deletedCount < 0 || deletedCount > MAX_DELETED)
                throw new IOException("Invalid Garmin deletion count");
            HashSet<UUID> deleted = new HashSet<>();
            for (int i = 0; i < deletedCount; i++) {
                UUID id = uuid(input);
                // Each marker must be unique and must not match a stored report.
                if (!deleted.add(id) || ids.contains(id))
                    throw new IOException("Invalid Garmin deletion marker");
            }
            // Extra bytes after the last marker make the image invalid.
            if (input.available() != 0) throw new IOException("Trailing Garmin history");
            return new Snapshot(List.copyOf(reports), Set.copyOf(deleted));
        }
    }
}
