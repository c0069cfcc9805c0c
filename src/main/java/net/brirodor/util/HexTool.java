/*
 * Turns bytes into lowercase hex, two characters per byte.
 */
package net.brirodor.util;

/**
 * Hex encoding of byte arrays.
 */
public final class HexTool {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexTool() {
    }

    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The 0x0f mask after the shift drops sign extension: byte -1 gives index 15 for both
            // digits, so "ff".
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
