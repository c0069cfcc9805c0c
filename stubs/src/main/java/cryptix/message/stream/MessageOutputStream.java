/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.message.MessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/** Collects what is written; close() finishes the message into the next stream and closes it. */
abstract class MessageOutputStream extends OutputStream {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private OutputStream next;
    SecureRandom random;

    public void init(OutputStream next, SecureRandom random) {
        this.next = next;
        this.random = random;
    }

    @Override
    public void write(int b) {
        buffer.write(b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) {
        buffer.write(bytes, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (next != null) {
            OutputStream out = next;
            next = null;
            try {
                byte[] message = finish(buffer.toByteArray());
                if (message != null) {
                    out.write(message);
                }
            }
            catch (MessageException e) {
                throw new IOException(e.toString(), e);
            }
            finally {
                out.close();
            }
        }
    }

    /** The finished message, or null when the stream was never fully set up. */
    abstract byte[] finish(byte[] data) throws MessageException;
}
