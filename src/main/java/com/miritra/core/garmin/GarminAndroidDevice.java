/*
 * Derives a repeatable UUID from a numeric identifier by hashing a fixed scope string plus the
 * identifier with SHA-256, so the same identifier always maps to the same UUID.
 */
package com.miritra.core.garmin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class GarminAndroidDevice {
    private GarminAndroidDevice() {}

    public static UUID reportOwner(long identifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("miritra.garmin.android.device.v1\0" + identifier).getBytes(StandardCharsets.UTF_8)
            );
            // Clears the top nibble of byte 6 to set version 8 and the top two bits of byte 8 to
            // set the RFC 4122 variant; only the first 16 of the 32 digest bytes become the UUID.
            digest[6] = (byte) ((digest[6] & 0x0f) | 0x80);
            digest[8] = (byte) ((digest[8] & 0x3f) | 0x80);
            ByteBuffer buffer = ByteBuffer.wrap(digest);
            return new UUID(buffer.getLong(), buffer.getLong());
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is treated as impossible.
            throw new AssertionError(error);
        }
    }
}
