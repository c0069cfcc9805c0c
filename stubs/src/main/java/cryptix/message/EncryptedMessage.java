/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;
import cryptix.pki.KeyID;

import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;

/** An encrypted message, decrypted with a key it is encrypted to. */
public final class EncryptedMessage extends Message {
    private final byte[] encoded;

    public EncryptedMessage(byte[] encoded) {
        this.encoded = encoded;
    }

    /** The key ids of the session keys' recipients. */
    public KeyID[] getKeyIDHints() throws MessageException {
        return PGPEngine.recipients(encoded);
    }

    /**
     * @throws NotEncryptedToParameterException when the bundle holds no key it is encrypted to
     * @throws UnrecoverableKeyException on a wrong passphrase
     */
    public Message decrypt(KeyBundle bundle, char[] passphrase) throws MessageException, UnrecoverableKeyException {
        return PGPEngine.decrypt(encoded, bundle, passphrase, null).getMessage();
    }

    public Message decrypt(PrivateKey key) throws MessageException {
        try {
            return PGPEngine.decrypt(encoded, null, null, key).getMessage();
        }
        catch (UnrecoverableKeyException e) {
            throw new MessageException(e.toString());
        }
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
