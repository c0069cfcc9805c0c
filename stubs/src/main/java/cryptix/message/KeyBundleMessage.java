/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.pki.KeyBundle;

import java.io.IOException;

/** A key block. */
public final class KeyBundleMessage extends Message {
    private final PGPKeyBundle bundle;

    public KeyBundleMessage(PGPKeyBundle bundle) {
        this.bundle = bundle;
    }

    public KeyBundle getKeyBundle() {
        return bundle;
    }

    @Override
    public byte[] getEncoded() throws MessageException {
        try {
            return bundle.containsPrivateKey() ? bundle.getSecretKeyRing().getEncoded() : bundle.getPublicKeyRing().getEncoded();
        }
        catch (IOException e) {
            throw new MessageException(e.toString());
        }
    }
}
