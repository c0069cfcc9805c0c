/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.message.MessageException;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;

import java.security.NoSuchAlgorithmException;

/** Writes the data as a binary literal message. */
public final class LiteralMessageOutputStream extends MessageOutputStream {
    private LiteralMessageOutputStream() {
    }

    public static LiteralMessageOutputStream getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new LiteralMessageOutputStream();
    }

    @Override
    byte[] finish(byte[] data) throws MessageException {
        return PGPEngine.encodeLiteral(data, false);
    }
}
