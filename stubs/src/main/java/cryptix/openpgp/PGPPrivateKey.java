/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import java.security.PrivateKey;

/** An unlocked OpenPGP private key; its key material is not exported. */
public final class PGPPrivateKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    private final transient org.bouncycastle.openpgp.PGPPrivateKey key;
    private final PGPPublicKey publicKey;

    public PGPPrivateKey(org.bouncycastle.openpgp.PGPPrivateKey key, PGPPublicKey publicKey) {
        this.key = key;
        this.publicKey = publicKey;
    }

    public org.bouncycastle.openpgp.PGPPrivateKey toBouncyCastle() {
        return key;
    }

    public PGPPublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public String getAlgorithm() {
        return publicKey.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return "OpenPGP";
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
