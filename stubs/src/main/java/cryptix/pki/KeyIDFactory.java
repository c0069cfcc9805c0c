/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.pki;

import cryptix.openpgp.PGPPublicKey;
import cryptix.openpgp.provider.CryptixOpenPGP;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public final class KeyIDFactory {
    private KeyIDFactory() {
    }

    public static KeyIDFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new KeyIDFactory();
    }

    /** The key's id holds its fingerprint. */
    public KeyID generateKeyID(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof PGPPublicKey)) {
            throw new InvalidKeyException("not an OpenPGP public key: " + key);
        }
        return new KeyID(((PGPPublicKey) key).toBouncyCastle().getFingerprint());
    }
}
