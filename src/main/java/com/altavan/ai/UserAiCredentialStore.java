/*
 * Keeps saved AI connection maps in one file, encrypted with AES-GCM under an AES key held in the
 * Android Keystore. The file is one version byte, a 12-byte IV, then the ciphertext with its
 * 16-byte tag, and the alias is bound in as associated data. AtomicFile makes a save replace the
 * old file whole or not at all. All three public methods are synchronized, so a save, load and
 * erase never interleave within this object.
 */
package com.altavan.ai;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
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

final class UserAiCredentialStore implements UserAiAccounts.Repository {
  private static final String ALIAS = "altavan-ai.user-accounts.v1";
  private static final byte VERSION = 1;
  /**
   * One version byte plus a 12-byte GCM IV.
   */
  private static final int HEADER_LENGTH = 13;
  /**
   * Caps both the file bytes read and the size passed to UserAiData.parse.
   */
  private static final int MAXIMUM_FILE_BYTES = 1024 * 1024;
  private final AtomicFile file;

  UserAiCredentialStore(Context context) {
    // The no-backup directory keeps the file out of automatic backups.
    file = new AtomicFile(new File(context.getNoBackupFilesDir(), "user-ai-accounts-v1.enc"));
  }

  /**
   * The key is created on first use. Randomized encryption is required, so the keystore picks the
   * IV and save must not supply one.
   */
  private SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(ALIAS)) return (SecretKey) keyStore.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore"
    );
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  @Override public synchronized Map<String, Object> load() throws Exception {
    // null means nothing was ever saved, which differs from an empty map.
    if (!file.getBaseFile().exists()) return null;
    byte[] packed;
    try (InputStream input = file.openRead()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (bytes.size() + count > MAXIMUM_FILE_BYTES) {
          throw new IOException("Saved AI connections need to be reconnected.");
        }
        bytes.write(buffer, 0, count);
      }
      packed = bytes.toByteArray();
    }
    // At least 29 bytes are needed, the 13-byte header plus the 16-byte tag, and only version 1 is
    // read.
    if (packed.length < HEADER_LENGTH + 16 || packed[0] != VERSION) {
      throw new IOException("Saved AI connections need to be reconnected.");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        key(),
        new GCMParameterSpec(128, packed, 1, 12)
    );
    cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
    // A wrong key, changed bytes or different associated data make doFinal throw instead of
    // returning plaintext.
    byte[] plain = cipher.doFinal(packed, HEADER_LENGTH, packed.length - HEADER_LENGTH);
    return UserAiData.parse(plain, MAXIMUM_FILE_BYTES);
  }

  @Override public synchronized void save(Map<String, Object> connections) throws Exception {
    byte[] plain = UserAiData.bytes(connections);
    // The 900000-byte limit leaves room for the 29 bytes of overhead under the 1 MiB read cap, so
    // anything saved can be loaded.
    if (plain.length > 900_000) throw new IOException("Too many saved AI connections.");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    cipher.updateAAD(ALIAS.getBytes(StandardCharsets.UTF_8));
    byte[] encrypted = cipher.doFinal(plain);
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(VERSION);
      // The IV chosen by the cipher is stored right after the version byte, where load reads it
      // back as 12 bytes.
      output.write(cipher.getIV());
      output.write(encrypted);
      file.finishWrite(output);
    } catch (Exception failed) {
      // failWrite drops the partial new file, so the earlier saved file stays readable.
      if (output != null) file.failWrite(output);
      throw new IOException("Could not save the AI connection. The previous connection is kept.");
    } finally {
      // Only the plaintext copy is zeroed, whether or not the write succeeded.
      Arrays.fill(plain, (byte) 0);
    }
  }

  @Override public synchronized void erase() throws Exception {
    file.delete();
    // The key is deleted only after the file is gone; if the delete fails, the key stays and the
    // existing file can still be decrypted.
    if (file.getBaseFile().exists()) throw new IOException("Could not remove saved AI connections.");
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias(ALIAS)) keyStore.deleteEntry(ALIAS);
  }
}
