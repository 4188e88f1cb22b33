/*
 * Stores the active Windows connection and a separate pending one in private SharedPreferences,
 * each encrypted with an AES-GCM key kept in the Android Keystore. encrypt and decrypt share that
 * key and use ALIAS as associated data, and each value is wrapped in a JSON envelope of Base64 IV
 * and ciphertext. Loads rebuild through LanConfiguration.saved, so stored data is revalidated
 * every time. All methods synchronize on the store, which lets activate check and replace both
 * slots as one step, and every write turns a false commit() into an IOException.
 */
package com.altavan.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class LanCredentialStore {
    private static final String ALIAS = "altavan-ai.lan.credentials.v1";
    private final SharedPreferences preferences;

    LanCredentialStore(Context context) {
        preferences = context.getSharedPreferences("native-lan", Context.MODE_PRIVATE);
    }

    /**
     * Returns the existing key or creates it on first use. Randomized encryption is required, so
     * the cipher chooses the IV and encrypt reads it back with getIV().
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    synchronized void save(LanConfiguration configuration) throws Exception {
        // commit() writes synchronously and reports failure, which lets this method throw instead
        // of losing the save silently.
        if (!preferences.edit().putString("credential", encrypt(configuration)).commit()) {
            throw new IOException(
                    "Could not save the Windows connection. Your kitchen data is kept."
            );
        }
    }

    private String encrypt(LanConfiguration configuration) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // Decryption must supply the same associated data, or the GCM tag check in doFinal fails.
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(
                configuration.json().toString().getBytes(StandardCharsets.UTF_8)
        );
        JSONObject envelope = new JSONObject();
        envelope.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
        envelope.put("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        return envelope.toString();
    }

    synchronized LanConfiguration load() throws Exception {
        return decrypt(preferences.getString("credential", null));
    }

    /**
     * A missing slot yields null. Otherwise the IV must be 12 bytes and the ciphertext at most
     * 16384 bytes before any decryption. A changed envelope or a key created after the clear()
     * call makes the cipher throw, so callers get an exception and never a partial configuration.
     */
    private LanConfiguration decrypt(String serialized) throws Exception {
        if (serialized == null) return null;
        JSONObject envelope = new JSONObject(serialized);
        byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(envelope.getString("ciphertext"), Base64.NO_WRAP);
        if (iv.length != 12 || encrypted.length > 16384) {
            throw new IOException("The saved Windows connection needs to be paired again.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag appended at encryption.
        cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, iv)
        );
        cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
        byte[] decrypted = cipher.doFinal(encrypted);
        return LanConfiguration.saved(
                new JSONObject(new String(decrypted, StandardCharsets.UTF_8))
        );
    }

    synchronized LanConfiguration loadPending() throws Exception {
        return decrypt(preferences.getString("pending", null));
    }

    synchronized void savePending(LanConfiguration configuration) throws Exception {
        // Only configurations in the pending state may go into this slot.
        if (!configuration.pending()) throw new IllegalArgumentException();
        if (!preferences.edit()
                .putString("pending", encrypt(configuration)).commit()) {
            throw new IOException(
                    "Could not save the pending connection. Your previous connection and kitchen are kept."
            );
        }
    }

    /**
     * Promotes the pending slot only if it still matches the caller's copy in credential,
     * household and commit id, and only if a commit id has been assigned. Writing the activated
     * configuration and removing the pending slot go into one editor commit, so they are applied
     * together.
     */
    synchronized void activate(LanConfiguration expectedPending) throws Exception {
        LanConfiguration pending = loadPending();
        if (pending == null || !pending.pending()
                || !LanLoopbackProxy.sameCredential(pending, expectedPending)
                || !Objects.equals(pending.householdId, expectedPending.householdId)
                || !Objects.equals(pending.commitId, expectedPending.commitId)
                || expectedPending.commitId == null) {
            throw new IOException("The pending connection changed.");
        }
        // Stores expectedPending rather than the reloaded copy, since the checks above showed they
        // agree on the compared fields.
        if (!preferences.edit()
                .putString("credential", encrypt(expectedPending.activated()))
                .remove("pending").commit()) {
            throw new IOException(
                    "Could not finish saving the connection. It can be retried; your kitchen is kept."
            );
        }
    }

    synchronized void clearPending() throws Exception {
        if (!preferences.edit().remove("pending").commit()) {
            throw new IOException("Could not remove the pending connection.");
        }
    }

    /**
     * Preferences are cleared before the key is deleted, so if the commit fails, the stored
     * entries can still be decrypted with the remaining key.
     */
    synchronized void clear() throws Exception {
        if (!preferences.edit().remove("credential").remove("pending").commit()) {
            throw new IOException(
                    "The Windows connection could not be removed. Try the device erase again."
            );
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
        ConnectClientIdentity.erase();
    }
}
