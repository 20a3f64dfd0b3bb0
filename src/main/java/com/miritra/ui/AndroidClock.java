/*
 * Produces clock readings that pair wall-clock time with time since boot and a tag naming the boot
 * they came from. The tag joins an installation UUID kept in a no-backup file with the device boot
 * count, so two readings share a tag only when their elapsed times come from the same boot of the
 * same installation. If either part is unavailable, a UUID drawn once per process is used instead.
 */
package com.miritra.ui;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import com.miritra.core.ClockReading;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AndroidClock {
    private static final String PROCESS = UUID.randomUUID().toString();
    private final String boot;

    public AndroidClock(Context context) {
        String installation = UUID.randomUUID().toString();
        AtomicFile identity = new AtomicFile(
                new File(context.getNoBackupFilesDir(),
                        "clock-identity-v1.txt"));
        boolean stable = false;
        try (FileInputStream input = identity.openRead()) {
            byte[] bytes = new byte[37];
            int size = input.read(bytes);
            // A valid file holds exactly the 36-character UUID text. A shorter or longer file
            // fails here and, through the last catch, leaves the identity unstable without
            // overwriting the file.
            if (size != 36 || input.read() != -1) {
                throw new IOException("Invalid clock identity");
            }
            installation = UUID.fromString(new String(
                    bytes, 0, size, StandardCharsets.UTF_8)).toString();
            stable = true;
        } catch (FileNotFoundException ignored) {
            FileOutputStream output = null;
            try {
                output = identity.startWrite();
                output.write(installation.getBytes(StandardCharsets.UTF_8));
                identity.finishWrite(output);
                stable = true;
            } catch (Exception ignoredWrite) {
                if (output != null) identity.failWrite(output);
            }
        } catch (Exception ignored) { }
        int count = -1;
        try {
            count = Settings.Global.getInt(
                    context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception ignored) { }
        // Example: stored UUID u with boot count 7 gives "u:7". A count of -1 or an unusable file
        // gives "process:" followed by the per-process UUID.
        boot = stable && count >= 0
                ? installation + ":" + count
                : "process:" + PROCESS;
    }

    public ClockReading now() {
        return new ClockReading(System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), boot);
    }
}
