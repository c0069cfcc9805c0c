/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.PGPSignedMessage;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

/** Signs a literal message with a bundle's primary key; "OpenPGP/V3" makes version 3 signatures. */
public final class SignedMessageBuilder {
    private final boolean v3;
    private Message contents;
    private PGPPrivateKey signer;

    private SignedMessageBuilder(boolean v3) {
        this.v3 = v3;
    }

    public static SignedMessageBuilder getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP", "OpenPGP/V3");
        return new SignedMessageBuilder("OpenPGP/V3".equals(algorithm));
    }

    public void init(Message contents, SecureRandom random) {
        this.contents = contents;
    }

    /**
     * @throws UnrecoverableKeyException on a wrong passphrase
     */
    public void addSigner(KeyBundle bundle, char[] passphrase) throws UnrecoverableKeyException {
        signer = PGPEngine.signer(bundle, passphrase);
    }

    public PGPSignedMessage build() throws MessageException {
        if (!(contents instanceof LiteralMessage) || signer == null) {
            throw new IllegalStateException("needs a literal message and a signer");
        }
        return PGPEngine.sign((LiteralMessage) contents, signer, v3);
    }
}
