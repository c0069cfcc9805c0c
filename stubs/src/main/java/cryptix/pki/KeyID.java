/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.pki;

import java.util.Arrays;

/** A key's id: the v4 fingerprint of a key, or the 8-byte key id read from a message. */
public final class KeyID {
    private final byte[] bytes;

    public KeyID(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /** The last n bytes. */
    public byte[] getBytes(int n) {
        return Arrays.copyOfRange(bytes, Math.max(0, bytes.length - n), bytes.length);
    }

    /** Compares the low bytes that both ids hold. */
    public boolean match(KeyID other) {
        int n = Math.min(bytes.length, other.bytes.length);
        return Arrays.equals(getBytes(n), other.getBytes(n));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KeyID && Arrays.equals(bytes, ((KeyID) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
