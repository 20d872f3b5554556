/*
 * Provides an in-memory "AndroidKeyStore" provider whose keys differ from the device Keystore's in
 * three ways. They live only in a JVM-wide map for the life of the process. They are plain JDK RSA
 * keys, so the private key can be exported through getEncoded, where the device returns null. The
 * purposes, paddings and digests set in the KeyGenParameterSpec are never enforced, so any RSA
 * operation with the key succeeds.
 */
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. It offers
 * KeyStore "AndroidKeyStore" (key pairs kept in memory, shared by every KeyStore instance in the
 * JVM) and KeyPairGenerator "RSA" taking android.security.keystore.KeyGenParameterSpec (alias and
 * key size), so PanelCrypto's key pair, public key and RSA-OAEP decryption work. The keys are
 * ordinary JDK RSA keys (SunRsaSign); nothing is hardware-backed or written to disk.
 * Call install() once at start, as the device would have the provider.
 */
public final class AndroidKeyStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android KeyStore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** Adds the provider unless this class already is installed (an older copy from another class loader is replaced). */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Entry {
        final KeyPair pair;
        final Date created = new Date();
        final Certificate certificate;

        Entry(KeyPair pair) {
            this.pair = pair;
            // The device Keystore gives each generated pair a self-signed X509Certificate; this
            // certificate is no X509Certificate, and its verify only compares keys, checking no
            // signature.
            this.certificate = new KeyCertificate(pair.getPublic());
        }
    }

    /** A minimal self-signed certificate: it only carries the public key. */
    private static final class KeyCertificate extends Certificate {
        private static final long serialVersionUID = 1L;
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) throws SignatureException {
            if (!key.equals(k)) throw new SignatureException("Not signed by this key");
        }
        @Override public void verify(PublicKey k, String sigProvider) throws SignatureException { verify(k); }
        @Override public String toString() { return "AndroidKeyStore certificate for " + key.getAlgorithm() + " key"; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore can't be stored to a stream");
        }
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Certificate[]{e.certificate};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.certificate;
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Date(e.created.getTime());
        }
        // Keys only come from KeyPairGenerator "RSA" here.
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException { throw readOnly(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw readOnly(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw readOnly(); }
        private static KeyStoreException readOnly() { return new KeyStoreException("Not supported by the AndroidKeyStore stand-in"); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                if (e.getValue().certificate.equals(cert)) return e.getKey();
            }
            return null;
        }
    }

    /**
     * Takes a KeyGenParameterSpec; its getKeystoreAlias() and getKeySize() are called by name, so a
     * spec class from another class loader (another Robolectric sandbox) works too.
     */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private SecureRandom random;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("AndroidKeyStore needs a KeyGenParameterSpec (it names the alias)");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            try {
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getKeySize = params.getClass().getMethod("getKeySize");
                String a = (String) getAlias.invoke(params);
                int size = (Integer) getKeySize.invoke(params);
                if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("Empty keystore alias");
                this.alias = a;
                this.keySize = size > 0 ? size : 2048;   // -1 means not set
                this.random = random;
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params, e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("Not initialized with a KeyGenParameterSpec");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                if (random != null) rsa.initialize(keySize, random); else rsa.initialize(keySize);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("RSA key generation failed", e);
            }
        }
    }
}
