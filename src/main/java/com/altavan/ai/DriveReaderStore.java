/*
 * Persists the photo-reading state of DriveReaderJobs (whether Google was connected, the Drive
 * owner fingerprint and the protocol journal of the latest reading) as one JSON map, encrypted
 * with AES-GCM under a key kept in the Android Keystore, in an AtomicFile in the no-backup
 * directory. save encrypts, writes and syncs atomically, then loads the file back and compares it;
 * the journal is saved at each protocol stage, so a save that cannot be verified must fail. erase
 * removes the key first and then the files. All three are synchronized on the instance.
 */
package com.altavan.ai;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DriveReaderStore implements DriveReaderJobs.Repository {
    /** Names the Keystore key and is the GCM associated data. */
    private static final String ALIAS = "altavan-ai.drive-reader.v1";
    /** File bound; 29 bytes of it are the version byte, IV and tag. */
    private static final int LIMIT = 4096;
    private static final byte[] AAD = ALIAS.getBytes(StandardCharsets.UTF_8);
    private final AtomicFile file;

    DriveReaderStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "drive-reader-v1.enc"));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = keyStore();
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        // A missing key on load means the data can never be decrypted again; only save creates one.
        if (!create) throw new IOException("The saved Google photo reading state is unreadable.");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    // Stored layout: version byte 1, 12-byte IV, then the GCM ciphertext with its 16-byte tag.
    @Override public synchronized Map<String, Object> load() throws Exception {
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists())
            return null;
        byte[] value;
        try (InputStream input = file.openRead()) { value = NativeKitchenAssets.readBounded(input, LIMIT); }
        if (value.length < 29 || value[0] != 1)
            throw new IOException("The saved Google photo reading state is unreadable.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, value, 1, 12));
        cipher.updateAAD(AAD);
        byte[] plain = cipher.doFinal(value, 13, value.length - 13);
        try { return UserAiData.parse(plain, LIMIT); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    @Override public synchronized void save(Map<String, Object> value) throws Exception {
        byte[] plain = UserAiData.bytes(value);
        FileOutputStream output = null;
        try {
            if (plain.length > LIMIT - 29) throw new IOException("The Google photo reading state is too large.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(AAD);
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw new IOException("Could not protect the Google photo reading state.");
            output = file.startWrite();
            output.write(1);
            output.write(iv);
            output.write(cipher.doFinal(plain));
            output.getFD().sync();
            file.finishWrite(output);
            output = null;
            if (!value.equals(load())) throw new IOException("Could not verify the saved Google photo reading state.");
        } catch (Exception failure) {
            if (output != null) file.failWrite(output);
            throw failure;
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    @Override public synchronized void erase() throws Exception {
        KeyStore store = keyStore();
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
        file.delete();
        // A leftover .bak or .new file from an interrupted write counts as a failure too.
        if (file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists()
                || new File(file.getBaseFile().getPath() + ".new").exists())
            throw new IOException("Could not remove the saved Google photo reading state.");
    }
}
