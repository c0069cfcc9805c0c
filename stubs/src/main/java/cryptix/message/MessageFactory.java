/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;

public final class MessageFactory {
    private MessageFactory() {
    }

    public static MessageFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new MessageFactory();
    }

    /**
     * The messages in armoured, clear-signed or binary input, compressed data opened: a
     * KeyBundleMessage per key block, encrypted, signed and literal messages, detached signatures.
     */
    public Collection<Message> generateMessages(InputStream in) throws MessageException, IOException {
        return PGPEngine.readMessages(in.readAllBytes());
    }
}
