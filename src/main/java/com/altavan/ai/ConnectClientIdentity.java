/*
 * Keeps one EC P-256 key in the Android Keystore under a fixed alias and serves it, with the
 * certificate the keystore creates for it, as the only TLS client credential. obtain loads the
 * entry or, when allowed, generates it; expected also demands a known fingerprint; erase deletes
 * it. The static methods share the class lock, so generation, lookup and deletion do not
 * interleave.
 */
package com.altavan.ai;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * The persistent phone identity, an EC key in the Android Keystore offered as the TLS client certificate.
 */
final class ConnectClientIdentity implements X509KeyManager {
    private static final String ALIAS = "altavan-ai.lan.client.v2";
    private final PrivateKey key;
    private final X509Certificate[] chain;
    final String fingerprint;

    private ConnectClientIdentity(KeyStore store) throws Exception {
        // A missing key or certificate aborts construction with an IOException.
        key = (PrivateKey) store.getKey(ALIAS, null);
        X509Certificate certificate = (X509Certificate) store.getCertificate(ALIAS);
        if (key == null || certificate == null) throw new IOException("The saved phone identity is unavailable. Your kitchen is kept.");
        // The result is not kept; an exception from this ConnectCrypto.publicKey call stops
        // construction before the identity is built.
        ConnectCrypto.publicKey(ConnectCrypto.encode(certificate.getPublicKey().getEncoded()));
        // Reject a certificate that is expired or not yet valid.
        certificate.checkValidity();
        chain = new X509Certificate[] { certificate };
        // The fingerprint is derived from the encoded public key, not from the certificate.
        fingerprint = ConnectCrypto.hash(certificate.getPublicKey().getEncoded());
    }

    /** Creates the identity only when asked to; otherwise a missing identity is an error. */
    static synchronized ConnectClientIdentity obtain(boolean create) throws Exception {
        // AndroidKeyStore must be loaded with a null parameter before it can be queried.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) throw new IOException("The saved phone identity is unavailable. Reconnect explicitly; your kitchen is kept.");
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            long now = System.currentTimeMillis();
            // The certificate is valid from one day before now to 7300 days after; the random
            // 128-bit serial plus one is always at least 1, as certificate serials must be
            // positive.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setCertificateSubject(new X500Principal("CN=Altavan AI Android device"))
                .setCertificateSerialNumber(new BigInteger(128, new SecureRandom()).add(BigInteger.ONE))
                .setCertificateNotBefore(new Date(now - 24L * 60L * 60L * 1000L))
                .setCertificateNotAfter(new Date(20L * 365L * 24L * 60L * 60L * 1000L + now))
                .setUserAuthenticationRequired(false).build());
            // The store is reloaded so the constructor reads the new entry.
            generator.generateKeyPair(); store.load(null);
        }
        return new ConnectClientIdentity(store);
    }

    static synchronized ConnectClientIdentity expected(String fingerprint) throws Exception {
        ConnectClientIdentity identity = obtain(false);
        // ConnectCrypto.equal compares the stored and current fingerprints; any difference throws
        // rather than using a new key.
        if (!ConnectCrypto.equal(identity.fingerprint, fingerprint)) {
            throw new IOException("The saved phone identity changed. Your kitchen is kept.");
        }
        return identity;
    }

    static synchronized void erase() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        // Deleting is skipped when no entry exists, so erase can be repeated.
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }

    /**
     * Only EC requests get the alias, matching the key type generated above.
     */
    @Override public String[] getClientAliases(String type, Principal[] issuers) {
        return type != null && type.equalsIgnoreCase("EC") ? new String[] { ALIAS } : null;
    }
    @Override public String chooseClientAlias(String[] types, Principal[] issuers, Socket socket) {
        if (types != null) for (String type : types) if (type.equalsIgnoreCase("EC")) return ALIAS;
        return null;
    }
    /**
     * No server alias is ever offered.
     */
    @Override public String[] getServerAliases(String type, Principal[] issuers) { return null; }
    @Override public String chooseServerAlias(String type, Principal[] issuers, Socket socket) { return null; }
    @Override public X509Certificate[] getCertificateChain(String alias) {
        // A copy of the array is returned, so callers cannot replace the stored certificate.
        return ALIAS.equals(alias) ? chain.clone() : null;
    }
    @Override public PrivateKey getPrivateKey(String alias) { return ALIAS.equals(alias) ? key : null; }
}
