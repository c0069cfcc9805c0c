/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/** Builds an integrity-protected message encrypted to each recipient. */
public final class EncryptedMessageBuilder {
    private Message contents;
    private final List<KeyBundle> recipients = new ArrayList<KeyBundle>();
    private boolean compressed;

    private EncryptedMessageBuilder() {
    }

    public static EncryptedMessageBuilder getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new EncryptedMessageBuilder();
    }

    public void init(Message contents) {
        this.contents = contents;
    }

    public void addRecipient(KeyBundle bundle) {
        recipients.add(bundle);
    }

    /** "compressed" set to "true" compresses the contents inside the encryption. */
    public void setAttribute(String name, Object value) {
        if (!"compressed".equals(name)) {
            throw new IllegalArgumentException("unknown attribute: " + name);
        }
        compressed = "true".equals(value);
    }

    public Message build() throws MessageException {
        return new EncryptedMessage(PGPEngine.encrypt(contents.getEncoded(), recipients, compressed, new SecureRandom()));
    }
}
