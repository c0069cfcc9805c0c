/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.openpgp.provider.PGPEngine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Literal data, binary or text (UTF-8). */
public final class LiteralMessage extends Message {
    private final byte[] data;
    private final boolean text;

    public LiteralMessage(byte[] data, boolean text) {
        this.data = data;
        this.text = text;
    }

    public InputStream getBinaryDataInputStream() {
        return new ByteArrayInputStream(data);
    }

    public boolean isText() {
        return text;
    }

    @Override
    public byte[] getEncoded() throws MessageException {
        return PGPEngine.encodeLiteral(data, text);
    }
}
