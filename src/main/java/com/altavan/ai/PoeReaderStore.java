/*
 * Persists the Poe reader connection as one JSON map, encrypted with AES-GCM under a key kept in
 * the Android Keystore. The data sits in an AtomicFile in the no-backup directory. save encrypts,
 * writes and syncs atomically, then loads the file back and compares it. load reverses this; erase
 * removes the key first and then the files. All three are synchronized on the instance, so a save
 * and its verifying load cannot interleave with another call.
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

final class PoeReaderStore implements PoeReader.Repository {
    /**
     * The alias both names the Keystore key and serves as the GCM associated data, so decryption
     * also requires that exact label.
     */
    private static final String ALIAS = "altavan-ai.poe-reader.v1";
    /**
     * Bounds the file that load reads; save reserves 29 bytes of it for the version byte, IV and
     * tag.
     */
    private static final int LIMIT = 4096;
    private static final byte[] AAD = ALIAS.getBytes(StandardCharsets.UTF_8);
    private final AtomicFile file;

    PoeReaderStore(Context context){
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "poe-reader-v1.enc"));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, here with null, before its aliases can be
        // queried.
        store.load(null);
        return store;
    }
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = keyStore();
        if(store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        // load passes false, so a missing key, for example after erase, reports that the
        // connection is needed again instead of creating a key that could never decrypt the stored
        // data.
        if(!create) throw new IOException("The saved Poe connection must be connected again.");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        // Randomized encryption is required, so the Keystore generates each IV itself and save
        // reads it back from the cipher.
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT
                | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    // Stored layout: version byte, 12-byte IV, then the GCM ciphertext with its tag
    @Override public synchronized Map<String, Object> load() throws Exception {
        // AtomicFile may leave only a .bak copy after an interrupted write, and openRead recovers
        // from it, so either file counts as saved data.
        if(!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath()+".bak").exists())
            return null;
        byte[] value;
        try(InputStream input = file.openRead()){
            value = UserAiData.read(input, LIMIT,
                new UserAiTransport.Cancellation(5_000L));
        }
        // 29 is 1 version byte + 12 IV bytes + 16 tag bytes for the 128-bit tag, so a file that is
        // shorter or has another version byte cannot be valid.
        if(value.length < 29 || value[0] != 1)
            throw new IOException("The saved Poe connection must be connected again.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false),
            new GCMParameterSpec(128, value, 1, 12));
        cipher.updateAAD(AAD);
        // Decryption throws if the ciphertext, the IV or the associated data was altered.
        byte[] plain = cipher.doFinal(value, 13, value.length - 13);
        try { return UserAiData.parse(plain, LIMIT); }
        finally { Arrays.fill(plain, (byte) 0); }
    }

    @Override public synchronized void save(Map<String, Object> value) throws Exception {
        byte[] plain = UserAiData.bytes(value);
        FileOutputStream output = null;
        try {
            // The file then stays within LIMIT: a 4067-byte plaintext gives 1 + 12 + 4067 + 16 =
            // 4096 bytes, and one byte more is rejected.
            if(plain.length > LIMIT - 29)
                throw new IOException("The Poe connection is too large.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            cipher.updateAAD(AAD);
            byte[] iv = cipher.getIV();
            if(iv.length != 12)
                throw new IOException("Could not protect the Poe connection.");
            output = file.startWrite();
            output.write(1);
            output.write(iv);
            output.write(cipher.doFinal(plain));
            // Syncing before finishWrite puts the new bytes on disk before the file takes the
            // place of the old one.
            output.getFD().sync();
            file.finishWrite(output);
            // A null stream tells the catch that the write is already committed, so failWrite is
            // not called on it.
            output = null;
            // Reading the data back checks that the stored file decrypts and parses to an equal
            // map; a mismatch fails the save.
            if(!value.equals(load()))
                throw new IOException("Could not verify the saved Poe connection.");
        } catch(Exception failure){
            if(output != null) file.failWrite(output);
            throw failure;
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    @Override public synchronized void erase() throws Exception {
        KeyStore store = keyStore();
        // Deleting the key first makes any ciphertext that remains unreadable, even if a file
        // deletion below fails.
        if(store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
        file.delete();
        // The base file, the .bak file and the .new file are all checked, so a leftover from an
        // interrupted write also counts as a failure.
        if(file.getBaseFile().exists()
                || new File(file.getBaseFile().getPath()+".bak").exists()
                || new File(file.getBaseFile().getPath()+".new").exists())
            throw new IOException("Could not remove the saved Poe connection.");
    }
}
