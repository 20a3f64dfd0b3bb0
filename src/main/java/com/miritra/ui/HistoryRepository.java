/*
 * Keeps the shared-history state in one file in no-backup storage, and migrates an older archive
 * file into it the first time it loads. Each public operation takes a lock shared by every
 * instance, loads the state from disk, applies one change and writes the result back atomically.
 * Instances created per call therefore still see each other's writes.
 */
package com.miritra.ui;

import android.content.Context;
import android.util.AtomicFile;

import com.miritra.core.Archive;
import com.miritra.core.sync.HistoryInbox;
import com.miritra.core.sync.HistoryState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public final class HistoryRepository implements HistoryInbox.Store {
    /**
     * The lock is static so that separate instances, which callers create freely, still serialise
     * their read-modify-write cycles.
     */
    private static final Object LOCK = new Object();

    private final AtomicFile file;
    private final AtomicFile legacy;

    public HistoryRepository(Context context) {
        this(context.getNoBackupFilesDir());
    }

    public HistoryRepository(File directory) {
        file = new AtomicFile(new File(directory, "match-store-v1.bin"));
        legacy = new AtomicFile(new File(directory, "matches-v1.bin"));
    }

    /**
     * Copies the whole file into memory and fails once the total would pass limit. With a limit of
     * 8,388,608, a file of 8,388,609 bytes fails on its final chunk.
     */
    private static byte[] read(AtomicFile source, int limit) throws IOException {
        try (FileInputStream input = source.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > limit) {
                    throw new IOException("History storage limit reached");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static boolean exists(AtomicFile source) {
        // The .bak copy counts too, because the atomic file can still be read from it after an
        // interrupted write.
        return source.getBaseFile().exists() ||
                new File(source.getBaseFile().getPath() + ".bak").exists();
    }

    private HistoryState load() throws IOException {
        if (exists(file)) {
            return HistoryState.decode(read(file, 8_388_608));
        }
        // When there is no current file, the legacy archive (or an empty one) seeds a fresh state.
        // That state is written straight away so that later loads take the first branch.
        Archive archived = exists(legacy)
                ? Archive.decode(read(legacy, 4_194_304))
                : Archive.empty();
        HistoryState migrated = HistoryState.fresh(archived);
        persist(migrated);
        return migrated;
    }

    private void persist(HistoryState next) throws IOException {
        byte[] encoded = next.encode();
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encoded);
            file.finishWrite(output);
        } catch (IOException failure) {
            // Discards the partial write so that the previous file stays the one read back. The
            // failure is still thrown to the caller.
            if (output != null) {
                file.failWrite(output);
            }
            throw failure;
        }
    }

    @Override public HistoryState read() throws IOException {
        synchronized (LOCK) {
            return load();
        }
    }

    public HistoryState save(Archive localArchive, Archive remoteArchive) throws IOException {
        synchronized (LOCK) {
            HistoryState next = load().replaceLocal(localArchive, remoteArchive);
            persist(next);
            return next;
        }
    }

    public HistoryState clearFinished() throws IOException {
        synchronized (LOCK) {
            HistoryState next = load().clearFinished();
            persist(next);
            return next;
        }
    }

    public HistoryState enabled(boolean value) throws IOException {
        synchronized (LOCK) {
            HistoryState next = load().enabled(value);
            persist(next);
            return next;
        }
    }

    @Override public HistoryState receive(HistoryState.Packet packet) throws IOException {
        synchronized (LOCK) {
            HistoryState current = load();
            if (!current.enabled) {
                throw new IOException("History sharing is off");
            }
            HistoryState next = current.receive(packet);
            // Comparing encodings skips a disk write when the packet brought nothing new.
            if (Arrays.equals(current.encode(), next.encode())) {
                return current;
            }
            persist(next);
            return next;
        }
    }

    @Override public void acknowledge(String digest, boolean watch) throws IOException {
        synchronized (LOCK) {
            HistoryState current = load();
            // Unlike receive, this drops acknowledgements quietly while sharing is off instead of
            // reporting an error.
            if (!current.enabled) {
                return;
            }
            HistoryState next = current.acknowledge(digest, watch);
            // Only a new instance from acknowledge triggers a write; getting the same object back
            // means nothing is saved.
            if (next != current) {
                persist(next);
            }
        }
    }
}
