/*
 * Persists Garmin report history as a single byte blob in an AtomicFile in the no-backup
 * directory, for GarminReportStore through its Disk interface. Reads are capped at 3 MiB. A write
 * succeeds only if the file still holds the bytes the caller last read; the new bytes are then
 * synced, published and read back for verification. A lock object per canonical path serializes
 * all access to one file within the process.
 */
package com.miritra.phone;

import android.content.Context;
import android.util.AtomicFile;

import com.miritra.core.garmin.GarminReportStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

final class GarminReportDisk implements GarminReportStore.Disk {
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes; the limit applies both to what is read and to what may be
     * written.
     */
    private static final int MAX_BYTES = 3 * 1024 * 1024;
    /**
     * Keyed by canonical path, so separate instances that name the same file through different
     * paths share one lock.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();
    private final AtomicFile file;
    private final Object lock;

    GarminReportDisk(Context context) throws IOException {
        this(context.getNoBackupFilesDir());
    }

    GarminReportDisk(File directory) throws IOException {
        File target = new File(directory, "garmin-reports-v1.bin");
        file = new AtomicFile(target);
        lock = LOCKS.computeIfAbsent(target.getCanonicalPath(), ignored -> new Object());
    }

    @Override public byte[] read() throws IOException {
        synchronized (lock) { return readLocked(); }
    }

    /**
     * The caller must hold the lock. It returns null only when neither the base file nor its
     * ".bak" file exists, so a file that exists but cannot be opened raises an error instead of
     * looking empty.
     */
    private byte[] readLocked() throws IOException {
        try (FileInputStream input = file.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Checked before each chunk is appended; for example, 3,145,000 bytes already read
                // plus a 4,096-byte chunk exceeds the limit and fails.
                if (output.size() + count > MAX_BYTES) {
                    throw new IOException("Garmin history too large");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        } catch (FileNotFoundException missing) {
            if (file.getBaseFile().exists()
                    || new File(file.getBaseFile().getPath() + ".bak").exists()) throw missing;
            return null;
        }
    }

    @Override public void compareAndWrite(byte[] previous, byte[] next) throws IOException {
        synchronized (lock) {
            if (next.length > MAX_BYTES) {
                throw new IOException("Garmin history too large");
            }
            // A previous value of null matches a missing file, because Arrays.equals(null, null)
            // is true; any other mismatch means another writer changed the history.
            if (!Arrays.equals(previous, readLocked())) {
                throw new IOException("Garmin history changed");
            }
            FileOutputStream output = null;
            try {
                // Sync the descriptor before publishing so the new contents
                // survive a crash right after the rename, then read the file
                // back to verify what was stored.
                output = file.startWrite();
                output.write(next);
                output.getFD().sync();
                file.finishWrite(output);
                // Cleared after publishing so the catch below does not call failWrite on a write
                // that has already been committed.
                output = null;
                if (!Arrays.equals(next, readLocked())) {
                    throw new IOException("Garmin history save could not be verified");
                }
            } catch (IOException | RuntimeException ex) {
                // Abandons an unpublished write so the previous contents stay in place, then
                // rethrows the original error.
                if (output != null) file.failWrite(output);
                throw ex;
            }
        }
    }
}
