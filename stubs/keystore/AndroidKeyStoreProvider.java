/*
 * Stand-in for the device's hardware keystore: a software JCA provider under the name
 * "AndroidKeyStore", which Robolectric lacks. It generates real random AES keys and keeps them by
 * alias, with only the members that BiometricUnlock calls. The tests install it ahead of the
 * other providers, the way the device's system installs the real one, and a new instance starts
 * with no keys. enrollBiometrics plays a new enrolment on the device.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this map and are lost with the instance, whereas the device keystore keeps
     * them across processes.
     */
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    /** Aliases of the keys made with setInvalidatedByBiometricEnrollment(true). */
    private final Set<String> invalidatedByEnrollment = ConcurrentHashMap.newKeySet();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Software stand-in for the device keystore");
        service("KeyStore", "AndroidKeyStore", null, Store::new);
        service("KeyGenerator", "AES", null, Generator::new);
        // Only an invalidated key comes here; the other providers' AES serves the keys made here.
        service("Cipher", "AES/GCM/NoPadding",
            Map.of("SupportedKeyClasses", InvalidatedKey.class.getName()), InvalidatedCipher::new);
    }

    /**
     * As on the device, each key that a new enrolment invalidates stays under its alias, and every
     * cipher init with it throws KeyPermanentlyInvalidatedException.
     */
    public void enrollBiometrics() {
        for (String alias : invalidatedByEnrollment) keys.replace(alias, new InvalidatedKey());
    }

    private void service(
            String type, String algorithm, Map<String, String> attributes, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, type + "." + algorithm, null, attributes) {
            @Override
            public Object newInstance(Object parameter) {
                return spi.get();
            }
        });
    }

    private final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias, the key size and the enrolment flag are read later; purposes and the
            // user-authentication requirement are ignored, so the key works without any
            // authentication, which the device keystore enforces.
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            // The device keystore never hands out key material, and its keys give null from
            // getEncoded; this stub returns a plain key with its raw bytes.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            if (spec.isInvalidatedByBiometricEnrollment())
                invalidatedByEnrollment.add(spec.getKeystoreAlias());
            else invalidatedByEnrollment.remove(spec.getKeystoreAlias());
            return key;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        // BiometricUnlock calls none of the rest.
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // The device keystore answers these calls, for example aliases, size and creation
            // date; here each one throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    private static final class InvalidatedKey implements SecretKey {
        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    private static final class InvalidatedCipher extends CipherSpi {
        @Override
        protected void engineInit(int mode, Key key, SecureRandom random)
                throws KeyPermanentlyInvalidatedException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(
                int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws KeyPermanentlyInvalidatedException {
            throw new KeyPermanentlyInvalidatedException();
        }

        @Override
        protected void engineInit(
                int mode, Key key, AlgorithmParameters params, SecureRandom random)
                throws KeyPermanentlyInvalidatedException {
            throw new KeyPermanentlyInvalidatedException();
        }

        // No init succeeds, so none of the rest is reached.
        @Override
        protected void engineSetMode(String mode) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineSetPadding(String padding) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int engineGetBlockSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected byte[] engineGetIV() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int engineUpdate(
                byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int engineDoFinal(
                byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException();
        }
    }
}
