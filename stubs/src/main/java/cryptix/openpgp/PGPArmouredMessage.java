/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.openpgp.provider.PGPEngine;

/** A message in ASCII armour; a signed text message is written as clear-signed text. */
public final class PGPArmouredMessage extends Message {
    private final Message message;

    public PGPArmouredMessage(Message message) {
        this.message = message;
    }

    @Override
    public byte[] getEncoded() throws MessageException {
        if (message instanceof PGPSignedMessage && ((LiteralMessage) ((PGPSignedMessage) message).getContents()).isText()) {
            PGPSignedMessage signed = (PGPSignedMessage) message;
            return PGPEngine.clearSigned((LiteralMessage) signed.getContents(), signed.getSignatures());
        }
        return PGPEngine.armour(message.getEncoded());
    }
}
