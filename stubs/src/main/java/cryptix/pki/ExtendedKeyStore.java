/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.pki;

import cryptix.message.KeyBundleMessage;
import cryptix.message.MessageException;
import cryptix.message.MessageFactory;
import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.provider.CryptixOpenPGP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.util.encoders.Hex;

/**
 * A key ring: key blocks read by load, each under the alias "0x" and the upper-case hex of the
 * last 4 bytes of its primary key's fingerprint. Alias look-ups ignore case.
 */
public class ExtendedKeyStore extends KeyStore {
    private final Ring ring;

    private ExtendedKeyStore(Ring ring, String type) {
        super(ring, Security.getProvider(CryptixOpenPGP.NAME), type);
        this.ring = ring;
    }

    public static ExtendedKeyStore getInstance(String type) throws KeyStoreException {
        try {
            CryptixOpenPGP.check(type, "OpenPGP/KeyRing");
        }
        catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(e);
        }
        return new ExtendedKeyStore(new Ring(), type);
    }

    public final boolean isKeyBundleEntry(String alias) throws KeyStoreException {
        return getKeyBundle(alias) != null;
    }

    /** The bundle under the alias, null for an unknown alias. */
    public final KeyBundle getKeyBundle(String alias) throws KeyStoreException {
        return ring.loaded().get(alias);
    }

    private static final class Ring extends KeyStoreSpi {
        private Map<String, KeyBundle> bundles;

        Map<String, KeyBundle> loaded() throws KeyStoreException {
            if (bundles == null) {
                throw new KeyStoreException("key ring not loaded");
            }
            return bundles;
        }

        @Override
        public void engineLoad(InputStream in, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            bundles = new TreeMap<String, KeyBundle>(String.CASE_INSENSITIVE_ORDER);
            if (in == null) {
                return;
            }
            try {
                for (Object message : MessageFactory.getInstance("OpenPGP").generateMessages(in)) {
                    if (message instanceof KeyBundleMessage) {
                        KeyBundle bundle = ((KeyBundleMessage) message).getKeyBundle();
                        byte[] fingerprint = ((PGPPublicKey) bundle.getPublicKeys().next()).toBouncyCastle().getFingerprint();
                        bundles.put("0x" + Hex.toHexString(fingerprint, fingerprint.length - 4, 4).toUpperCase(), bundle);
                    }
                }
            }
            catch (MessageException e) {
                throw new CertificateException(e.getMessage(), e);
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(bundles.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return bundles.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return bundles.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return bundles.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Gives null for every alias, even one that engineIsKeyEntry reports as a key entry,
            // whereas java.security.KeyStore.getKey gives null only for an unknown alias or an
            // entry that holds no key; in this stub a loaded key is reached only as a bundle
            // through getKeyBundle.
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Gives null for every alias, so the certificate and creation-date look-ups here and
            // below never find anything, whereas a java.security.KeyStore gives null only when the
            // alias has no such data.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the key ring is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("the key ring is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("the key ring is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("the key ring is read-only");
        }

        @Override
        public void engineStore(OutputStream out, char[] password) throws IOException {
            throw new IOException("the key ring is read-only");
        }
    }
}
