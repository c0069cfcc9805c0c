/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyBundleException;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;

/** An OpenPGP key block: a public key ring, with its secret key ring when read from one. */
public final class PGPKeyBundle extends KeyBundle {
    private final PGPPublicKeyRing publicRing;
    private final PGPSecretKeyRing secretRing;

    public PGPKeyBundle(PGPPublicKeyRing publicRing, PGPSecretKeyRing secretRing) {
        this.publicRing = publicRing;
        this.secretRing = secretRing;
    }

    public PGPPublicKeyRing getPublicKeyRing() {
        return publicRing;
    }

    /** null for a public key block. */
    public PGPSecretKeyRing getSecretKeyRing() {
        return secretRing;
    }

    public String getType() {
        return "OpenPGP";
    }

    public boolean isLegacy() {
        return publicRing.getPublicKey().getVersion() < 4;
    }

    public boolean containsPrivateKey() {
        return secretRing != null;
    }

    @Override
    public Iterator<Principal> getPrincipals() {
        List<Principal> principals = new ArrayList<Principal>();
        for (Iterator<String> ids = publicRing.getPublicKey().getUserIDs(); ids.hasNext();) {
            principals.add(new UserID(ids.next()));
        }
        return principals.iterator();
    }

    @Override
    public Iterator<PublicKey> getPublicKeys() {
        return Collections.<PublicKey>singletonList(new PGPPublicKey(publicRing.getPublicKey())).iterator();
    }

    public Iterator<PublicKey> getPublicSubKeys() {
        List<PublicKey> keys = new ArrayList<PublicKey>();
        for (org.bouncycastle.openpgp.PGPPublicKey key : publicRing) {
            if (!key.isMasterKey()) {
                keys.add(new PGPPublicKey(key));
            }
        }
        return keys.iterator();
    }

    /** One certificate for each certification of a user id. */
    public Iterator<PGPCertificate> getCertificates() {
        org.bouncycastle.openpgp.PGPPublicKey primary = publicRing.getPublicKey();
        List<PGPCertificate> certificates = new ArrayList<PGPCertificate>();
        for (Iterator<String> ids = primary.getUserIDs(); ids.hasNext();) {
            String id = ids.next();
            for (Iterator<PGPSignature> sigs = primary.getSignaturesForID(id); sigs.hasNext();) {
                PGPSignature sig = sigs.next();
                if (sig.isCertification()) {
                    certificates.add(new PGPCertificate(primary, id, sig));
                }
            }
        }
        return certificates.iterator();
    }

    /** null when the key never expires. */
    public Date getExpirationDate() throws KeyBundleException {
        org.bouncycastle.openpgp.PGPPublicKey primary = publicRing.getPublicKey();
        long seconds = primary.getValidSeconds();
        return seconds == 0 ? null : new Date(primary.getCreationTime().getTime() + seconds * 1000);
    }

    @Override
    public PrivateKey getPrivateKey(PublicKey key, char[] passphrase) throws UnrecoverableKeyException {
        return getPrivateSubKey(key, passphrase);
    }

    public PrivateKey getPrivateSubKey(PublicKey key, char[] passphrase) throws UnrecoverableKeyException {
        PGPSecretKey secret = secretRing == null || !(key instanceof PGPPublicKey) ? null
            : secretRing.getSecretKey(((PGPPublicKey) key).toBouncyCastle().getKeyID());
        return secret == null ? null : new PGPPrivateKey(PGPEngine.unlock(secret, passphrase), (PGPPublicKey) key);
    }

    /** A user id. */
    static final class UserID implements Principal {
        private final String name;

        UserID(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof UserID && name.equals(((UserID) other).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }
}
