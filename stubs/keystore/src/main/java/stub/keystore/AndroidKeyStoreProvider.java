// Stands in for the Android key store ("AndroidKeyStore" JCA provider) on the test host, which lacks it.
// Keys live in a process-wide in-memory map; they are plain JDK key objects, usable with the JDK's Signature and Cipher.
package stub.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>(); // alias -> {key, certificate or null}

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once (again if a different class loader registered it before). */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider) return;
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static KeyGenParameterSpec spec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params instanceof KeyGenParameterSpec) return (KeyGenParameterSpec) params;
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator real = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                real.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = real.generateKeyPair();
                // Only the curve of the spec is used here; purposes, digests, user authentication
                // and the other KeyGenParameterSpec settings are ignored, whereas the Android key
                // store enforces them whenever the key is used.
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {pair.getPrivate(), new SelfCertificate(pair.getPublic())});
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = spec(params);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator real = KeyGenerator.getInstance("AES");
                real.init(spec.getKeySize() > 0 ? spec.getKeySize() : 256);
                SecretKey key = real.generateKey();
                ENTRIES.put(spec.getKeystoreAlias(), new Object[] {key, null});
                return key;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** Carries the public key of a generated pair, as the platform's self-signed certificate does. */
    static final class SelfCertificate extends Certificate {
        private final PublicKey key;

        SelfCertificate(PublicKey key) { super("X.509"); this.key = key; }
        /**
         * Gives the public key's encoding rather than a DER-encoded certificate, unlike the
         * Android key store, which returns a real self-signed X.509 certificate for a generated
         * pair.
         */
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey other) throws SignatureException {
            if (!key.equals(other)) throw new SignatureException("not signed by this key");
        }
        @Override public void verify(PublicKey other, String sigProvider) throws SignatureException { verify(other); }
        @Override public PublicKey getPublicKey() { return key; }
        @Override public String toString() { return "SelfCertificate[" + key.getAlgorithm() + "]"; }
    }

    public static final class Store extends KeyStoreSpi {
        private static Object[] entry(String alias) { return alias == null ? null : ENTRIES.get(alias); }

        /**
         * The stream is ignored in this stub, while the Android key store accepts only a null
         * stream here.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] e = entry(alias);
            return e == null ? null : (Key) e[0];
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] e = entry(alias);
            return e == null ? null : (Certificate) e[1];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public boolean engineContainsAlias(String alias) { return entry(alias) != null; }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entry(alias) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Always null in this stub; the Android key store reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * All three setters refuse in this stub, while the Android key store can import keys and
         * trusted certificate entries.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported by the stand-in");
        }
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }
}
