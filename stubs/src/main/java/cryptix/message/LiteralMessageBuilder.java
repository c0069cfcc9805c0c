/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.provider.CryptixOpenPGP;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class LiteralMessageBuilder {
    private byte[] data;
    private boolean text;

    private LiteralMessageBuilder() {
    }

    public static LiteralMessageBuilder getInstance(String algorithm) throws NoSuchAlgorithmException {
        CryptixOpenPGP.check(algorithm, "OpenPGP");
        return new LiteralMessageBuilder();
    }

    public void init(byte[] contents) {
        init(contents, null);
    }

    public void init(byte[] contents, SecureRandom random) {
        data = contents.clone();
        text = false;
    }

    /** Text, held as UTF-8. */
    public void init(String contents, SecureRandom random) {
        data = contents.getBytes(StandardCharsets.UTF_8);
        text = true;
    }

    public Message build() throws MessageException {
        if (data == null) {
            throw new IllegalStateException("not initialised");
        }
        return new LiteralMessage(data, text);
    }
}
