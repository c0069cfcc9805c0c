/*
 * Reads a whole stream into bytes or into a UTF-8 string, and copies one stream to another,
 * closing either on request.
 */
package net.brirodor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stream reading and copying helpers.
 */
public final class StreamTool {
    private StreamTool() {
    }

    /**
     * Reads to the end of the stream into memory and leaves the stream open.
     */
    public static byte[] readIntoBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String readIntoString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The nested finally blocks still close out when closing in throws, and both close after a
     * failed transfer; an exception from a close replaces the transfer's exception.
     */
    public static void copy(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException {
        try {
            in.transferTo(out);
        }
        finally {
            try {
                if (closeIn) {
                    in.close();
                }
            }
            finally {
                if (closeOut) {
                    out.close();
                }
            }
        }
    }
}
