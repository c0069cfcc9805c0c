/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.message.MessageException;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.openpgp.provider.PGPEngine;
import cryptix.pki.KeyBundle;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/** Encrypts the message written to it to each recipient, with integrity protection. */
public final class EncryptedMessageOutputStream extends MessageOutputStream {
    private final List<KeyBundle> recipients = new ArrayList<KeyBundle>();

    private EncryptedMessageOutputStream() {
    }

    public static EncryptedMessageOutputStream getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new EncryptedMessageOutputStream();
    }

    public void addRecipient(KeyBundle bundle) {
        recipients.add(bundle);
    }

    @Override
    byte[] finish(byte[] data) throws MessageException {
        return recipients.isEmpty() ? null : PGPEngine.encrypt(data, recipients, false, random);
    }
}
