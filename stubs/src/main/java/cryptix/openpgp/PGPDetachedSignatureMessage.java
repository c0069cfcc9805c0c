/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp;

import cryptix.message.LiteralMessage;
import cryptix.message.Message;
import cryptix.message.MessageException;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyID;

import java.util.List;

import org.bouncycastle.openpgp.PGPSignature;

/** Signatures kept apart from the data they sign. */
public final class PGPDetachedSignatureMessage extends Message {
    private final List<PGPSignature> signatures;

    public PGPDetachedSignatureMessage(List<PGPSignature> signatures) {
        this.signatures = signatures;
    }

    public KeyID[] getKeyIDHints() {
        return PGPEngine.signers(signatures);
    }

    /** True when a signature of the bundle's keys is good for the literal message's data. */
    public boolean verify(Message literal, KeyBundle bundle) throws MessageException {
        if (!(literal instanceof LiteralMessage)) {
            throw new MessageException("not a literal message: " + literal);
        }
        return PGPEngine.verify(signatures, (LiteralMessage) literal, bundle);
    }

    @Override
    public byte[] getEncoded() throws MessageException {
        return PGPEngine.encodeSigned(null, null, signatures);
    }
}
