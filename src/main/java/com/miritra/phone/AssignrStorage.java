/*
 * Stores the Assignr repository's data on Android: the credentials JSON is encrypted with an
 * AES-GCM key held in Android Keystore, and the schedule JSON is written as plain text. Both go
 * through AtomicFile, reads return null when nothing is stored, and disconnect removes both files
 * and the key.
 */
package com.miritra.phone;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.miritra.core.assignr.AssignrRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Credentials are sealed with an AES/GCM key held in Android Keystore; the schedule JSON is kept
 * as it is. Both files live in the no-backup directory.
 */
final class AssignrStorage implements AssignrRepository.Storage {
    /**
     * disconnect deletes this key, and the next credentials write creates a new one under the same
     * alias.
     */
    private static final String ALIAS = "miritra.assignr.credentials.v1";
    private final AtomicFile credentials;
    private final AtomicFile schedule;

    AssignrStorage(Context context) {
        File directory = context.getNoBackupFilesDir();
        // AtomicFile replaces a file only when a write finishes, so a failed write leaves the
        // earlier contents.
        credentials = new AtomicFile(new File(directory, "assignr-credentials-v1.bin"));
        schedule = new AtomicFile(new File(directory, "assignr-schedule-v1.json"));
    }

    private static KeyStore keystore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private static SecretKey key(boolean create) throws Exception {
        SecretKey key = (SecretKey) keystore().getKey(ALIAS, null);
        // Reads pass create false so a missing key is not recreated; only writing credentials
        // creates one.
        if (key != null || !create) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private static byte[] read(AtomicFile file) throws IOException {
        try {
            return file.readFully();
        } catch (FileNotFoundException missing) {
            // A missing file means nothing is stored, reported as null.
            return null;
        }
    }

    private static void write(AtomicFile file, byte[] bytes) throws IOException {
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException failure) {
            // failWrite discards the partial file and keeps the previous version.
            if (output != null) file.failWrite(output);
            throw failure;
        }
    }

    @Override public String readCredentials() throws Exception {
        byte[] sealed = read(credentials);
        if (sealed == null) return null;
        SecretKey key = key(false);
        // At least 13 bytes: the length byte plus a 12-byte IV; a file without its key also counts
        // as unreadable.
        if (key == null || sealed.length < 1 + 12) throw new IOException("Assignr credentials unreadable");
        // The first byte gives the IV length, then the IV, then the ciphertext.
        ByteBuffer buffer = ByteBuffer.wrap(sealed);
        byte[] iv = new byte[buffer.get()];
        buffer.get(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, doFinal throws when the bytes were altered or the key was replaced
        // since sealing.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Example: with a 12-byte IV the ciphertext starts at index 13 and runs to the end.
        return new String(cipher.doFinal(sealed, 1 + iv.length, sealed.length - 1 - iv.length),
                StandardCharsets.UTF_8);
    }

    @Override public void credentials(String json) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore chooses the IV.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        byte[] iv = cipher.getIV();
        byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // Written as one length byte, the IV, then the ciphertext with its tag, the layout
        // readCredentials expects.
        write(credentials, ByteBuffer.allocate(1 + iv.length + sealed.length)
                .put((byte) iv.length).put(iv).put(sealed).array());
    }

    @Override public String readSchedule() throws Exception {
        byte[] saved = read(schedule);
        return saved == null ? null : new String(saved, StandardCharsets.UTF_8);
    }

    @Override public void schedule(String json) throws Exception {
        write(schedule, json.getBytes(StandardCharsets.UTF_8));
    }

    @Override public void disconnect() throws Exception {
        // The files go before the key, so a failure deleting the key still leaves no credentials
        // on disk.
        credentials.delete();
        schedule.delete();
        keystore().deleteEntry(ALIAS);
    }
}
