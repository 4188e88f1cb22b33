/*
 * Stand-in for the phone's hardware-backed Android Keystore, which the JVM under Robolectric does
 * not have. It is a JCA provider named "AndroidKeyStore" holding keys in memory: a KeyStore whose
 * load(null) gives the entries, an AES KeyGenerator and an EC KeyPairGenerator that read the
 * alias, key size, curve and certificate fields of a KeyGenParameterSpec, and self-signed
 * certificates for the EC key pairs, as the device gives them. Keys are plain JCA keys, so the
 * JVM's own Cipher and Signature work with them. install() registers a fresh, empty keystore;
 * the start and the tests call it before the app runs.
 */
package standin;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreStandIn extends Provider {
    /** An entry: the key and, for a key pair, its one-certificate chain. */
    private static final class Entry {
        final Key key; final Certificate[] chain; final Date created = new Date();
        Entry(Key key, Certificate[] chain) { this.key = key; this.chain = chain; }
    }

    private static volatile Map<String, Entry> entries = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Aes.class.getName());
        put("KeyPairGenerator.EC", Ec.class.getName());
    }

    /** Registers the provider with no keys, replacing any earlier one. */
    public static synchronized void install() {
        entries = new ConcurrentHashMap<>();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /**
     * KeyGenParameterSpec is read by reflection: the provider stays registered across Robolectric
     * sandboxes, each of which loads its own copy of the Android classes.
     */
    private static Object spec(AlgorithmParameterSpec spec, String getter) throws InvalidAlgorithmParameterException {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec: " + e);
        }
    }

    public static final class Aes extends KeyGeneratorSpi {
        private String alias; private int size = 256; private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = (String) spec(params, "getKeystoreAlias");
            int requested = (Integer) spec(params, "getKeySize");
            if (requested > 0) size = requested;
            if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(size, random);
                SecretKey key = generator.generateKey();
                entries.put(alias, new Entry(key, null));
                return key;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Ec extends KeyPairGeneratorSpi {
        private AlgorithmParameterSpec params;
        @Override public void initialize(int keysize, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required"); }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { this.params = params; }
        @Override public KeyPair generateKeyPair() {
            try {
                String alias = (String) spec(params, "getKeystoreAlias");
                AlgorithmParameterSpec curve = (AlgorithmParameterSpec) spec(params, "getAlgorithmParameterSpec");
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                X500Principal subject = (X500Principal) spec(params, "getCertificateSubject");
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(subject,
                        (BigInteger) spec(params, "getCertificateSerialNumber"),
                        (Date) spec(params, "getCertificateNotBefore"),
                        (Date) spec(params, "getCertificateNotAfter"),
                        subject, pair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                entries.put(alias, new Entry(pair.getPrivate(), new Certificate[] { certificate }));
                return pair;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { Entry e = entries.get(alias); return e == null ? null : e.key; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Entry e = entries.get(alias); return e == null || e.chain == null ? null : e.chain.clone(); }
        @Override public Certificate engineGetCertificate(String alias) { Entry e = entries.get(alias); return e == null || e.chain == null ? null : e.chain[0]; }
        @Override public Date engineGetCreationDate(String alias) { Entry e = entries.get(alias); return e == null ? null : e.created; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { entries.put(alias, new Entry(key, chain)); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    }
}
