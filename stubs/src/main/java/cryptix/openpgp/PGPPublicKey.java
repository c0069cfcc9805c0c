/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;

/** An OpenPGP public key, primary or sub key. */
public final class PGPPublicKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    private final transient org.bouncycastle.openpgp.PGPPublicKey key;

    public PGPPublicKey(org.bouncycastle.openpgp.PGPPublicKey key) {
        this.key = key;
    }

    public org.bouncycastle.openpgp.PGPPublicKey toBouncyCastle() {
        return key;
    }

    @Override
    public String getAlgorithm() {
        return algorithmName(key.getAlgorithm());
    }

    @Override
    public String getFormat() {
        return "OpenPGP";
    }

    @Override
    public byte[] getEncoded() {
        try {
            return key.getEncoded();
        }
        catch (IOException e) {
            return null;
        }
    }

    public int getBitLength() {
        return key.getBitStrength();
    }

    /** True for a version 3 key. */
    public boolean isLegacy() {
        return key.getVersion() < 4;
    }

    static String algorithmName(int algorithm) {
        switch (algorithm) {
        case PublicKeyAlgorithmTags.RSA_GENERAL:
        case PublicKeyAlgorithmTags.RSA_ENCRYPT:
        case PublicKeyAlgorithmTags.RSA_SIGN:
            return "RSA";
        case PublicKeyAlgorithmTags.DSA:
            return "DSA";
        case PublicKeyAlgorithmTags.ELGAMAL_ENCRYPT:
        case PublicKeyAlgorithmTags.ELGAMAL_GENERAL:
            return "ElGamal";
        case PublicKeyAlgorithmTags.ECDH:
            return "ECDH";
        case PublicKeyAlgorithmTags.ECDSA:
            return "ECDSA";
        case PublicKeyAlgorithmTags.EDDSA_LEGACY:
        case PublicKeyAlgorithmTags.Ed25519:
        case PublicKeyAlgorithmTags.Ed448:
            return "EdDSA";
        default:
            return "algorithm " + algorithm;
        }
    }
}
