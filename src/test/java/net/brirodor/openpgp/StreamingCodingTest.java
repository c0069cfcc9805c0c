/*
 * Round-trips binary messages through Fixtures.encode and Fixtures.decode, using contexts set up
 * for one party each. The cases are encryption to bob, signing by alice in both signature formats,
 * and both together, each checked against the status bits that decode ORs together. A tampered
 * signed message and an attempt to decrypt with a key the message is not encrypted to show how
 * failures are reported.
 */
package net.brirodor.openpgp;

import static net.brirodor.openpgp.OpenPGPContext.ENCRYPTION_DECRYPTED;
import static net.brirodor.openpgp.OpenPGPContext.INTEGRITY_GOOD;
import static net.brirodor.openpgp.OpenPGPContext.INTEGRITY_UNPROTECTED;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_BAD;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_GOOD;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_UNKNOWN;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_UNSIGNED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Binary output, streamed, and binary input. */
class StreamingCodingTest {
    /**
     * Each flag switches on one step of the context for the given key; bob is set as the only
     * recipient, and only when encrypting.
     */
    private static OpenPGPContext context(String key, boolean encrypt, boolean sign, boolean decrypt, boolean verify) throws Exception {
        OpenPGPContext context = Fixtures.context(key);
        context.setPerformEncryption(encrypt);
        context.setPerformSign(sign);
        context.setPerformDecryption(decrypt);
        context.setPerformVerification(verify);
        if (encrypt) {
            context.setRecipients(new String[] { Fixtures.alias("bob") });
        }
        return context;
    }

    @Test
    void encryptsLargeDataToARecipient() throws Exception {
        byte[] data = new byte[70 * 1024];
        // The fixed seed 1 makes every run use the same 71680 bytes (70 × 1024).
        new Random(1).nextBytes(data);
        byte[] message = Fixtures.encode(context("alice", true, false, false, false), data);
        // Every OpenPGP packet header byte has its top bit set, while ASCII armour starts with '-'
        // (0x2D), so this shows the output is binary.
        assertTrue((message[0] & 0x80) != 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(ENCRYPTION_DECRYPTED, Fixtures.decode(context("bob", false, false, true, false), message, out));
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    void signaturesOfBothFormatsVerifyAndChangedDataDoesNot() throws Exception {
        OpenPGPContext alice = context("alice", false, true, false, false);
        OpenPGPContext verifier = context("bob", false, false, false, true);
        // One signing context serves both passes; only the old-format option is switched between
        // them.
        for (boolean oldFormat : new boolean[] { false, true }) {
            alice.setOptionOldFormat(oldFormat);
            byte[] message = Fixtures.encode(alice, Fixtures.DATA);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A message that is signed but not encrypted has no integrity protection, so
            // INTEGRITY_UNPROTECTED comes with the good signature.
            assertEquals(SIGNATURE_GOOD | INTEGRITY_UNPROTECTED, Fixtures.decode(verifier, message, out));
            assertArrayEquals(Fixtures.DATA, out.toByteArray());

            // ISO-8859-1 maps each byte to exactly one char, so the string index of "line one" is
            // also its byte offset in the message; overwriting that byte with 'L' changes the
            // signed data.
            String text = new String(message, "ISO-8859-1");
            message[text.indexOf("line one")] = 'L';
            // The changed data makes decode report SIGNATURE_BAD together with SIGNATURE_UNKNOWN;
            // no output stream is passed because only the status is checked.
            assertEquals(SIGNATURE_BAD | SIGNATURE_UNKNOWN | INTEGRITY_UNPROTECTED, Fixtures.decode(verifier, message, null));
        }
    }

    @Test
    void encryptedAndSignedMessageDecryptsAndVerifies() throws Exception {
        byte[] message = Fixtures.encode(context("alice", true, true, false, false), Fixtures.DATA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(ENCRYPTION_DECRYPTED | SIGNATURE_GOOD | INTEGRITY_GOOD,
            Fixtures.decode(context("bob", false, false, true, true), message, out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());
    }

    @Test
    void unsignedAndForeignMessagesAreReported() throws Exception {
        byte[] message = Fixtures.encode(context("alice", true, false, false, false), Fixtures.DATA);
        // Encryption alone still gives INTEGRITY_GOOD, while the missing signature shows up as
        // SIGNATURE_UNSIGNED.
        assertEquals(ENCRYPTION_DECRYPTED | SIGNATURE_UNSIGNED | INTEGRITY_GOOD,
            Fixtures.decode(context("bob", false, false, true, true), message, new ByteArrayOutputStream()));
        // The message is encrypted only to bob, so a context holding alice's key fails with
        // ConfigUnknownKeyIdException instead of returning a status.
        assertThrows(ConfigUnknownKeyIdException.class,
            () -> Fixtures.decode(context("alice", false, false, true, false), message, new ByteArrayOutputStream()));
    }
}
