/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.openpgp.PGPPrivateKey;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;

import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

/** Signs the literal message written to it; "OpenPGP/V3" makes version 3 signatures. */
public final class SignedMessageOutputStream extends MessageOutputStream {
    private final boolean v3;
    private PGPPrivateKey signer;

    private SignedMessageOutputStream(boolean v3) {
        this.v3 = v3;
    }

    public static SignedMessageOutputStream getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP", "OpenPGP/V3");
        return new SignedMessageOutputStream("OpenPGP/V3".equals(algorithm));
    }

    /**
     * @throws UnrecoverableKeyException on a wrong passphrase
     */
    public void addSigner(KeyBundle bundle, char[] passphrase) throws UnrecoverableKeyException {
        signer = PGPEngine.signer(bundle, passphrase);
    }

    @Override
    byte[] finish(byte[] data) throws MessageException {
        if (signer == null) {
            return null;
        }
        List<Message> messages = PGPEngine.readMessages(data);
        if (messages.size() != 1 || !(messages.get(0) instanceof LiteralMessage)) {
            throw new MessageException("only a literal message can be signed");
        }
        return PGPEngine.sign((LiteralMessage) messages.get(0), signer, v3).getEncoded();
    }
}
