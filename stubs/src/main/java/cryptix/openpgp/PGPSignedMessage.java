/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.message.SignedMessage;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyID;

import java.util.List;

import org.bouncycastle.openpgp.PGPSignature;

/** A literal message with its signatures. */
public final class PGPSignedMessage extends SignedMessage {
    private final LiteralMessage contents;
    private final List<PGPSignature> signatures;
    private final byte[] encoded;

    public PGPSignedMessage(LiteralMessage contents, List<PGPSignature> signatures, byte[] encoded) {
        this.contents = contents;
        this.signatures = signatures;
        this.encoded = encoded;
    }

    @Override
    public KeyID[] getKeyIDHints() {
        return PGPEngine.signers(signatures);
    }

    @Override
    public boolean verify(KeyBundle bundle) throws MessageException {
        return PGPEngine.verify(signatures, contents, bundle);
    }

    @Override
    public Message getContents() {
        return contents;
    }

    /** The signatures alone. */
    public PGPDetachedSignatureMessage getDetachedSignature() {
        return new PGPDetachedSignatureMessage(signatures);
    }

    List<PGPSignature> getSignatures() {
        return signatures;
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
