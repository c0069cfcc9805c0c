/*
 * Round-trips data through contexts built by Fixtures. An encoder with ASCII output writes a
 * message with one key, a decoder for another key reads it, and the test checks the status and the
 * recovered bytes. It covers encryption to a recipient or to the main key, attached, old-format,
 * clear-signed and detached signatures, combined encryption and signing, plain armouring, and
 * errors for unknown keys and wrong passphrases. Status values are flags joined with |, so
 * ENCRYPTION_DECRYPTED | SIGNATURE_GOOD reports both outcomes.
 */
package net.brirodor.openpgp;

import static net.brirodor.openpgp.OpenPGPContext.ENCRYPTION_DECRYPTED;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_BAD;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_GOOD;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_UNKNOWN;
import static net.brirodor.openpgp.OpenPGPContext.SIGNATURE_UNSIGNED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.brirodor.util.Password;

import org.junit.jupiter.api.Test;

/** ASCII, clear-signed and detached output and ASCII input. */
class InMemoryCodingTest {
    /**
     * Every encoder writes ASCII armour, which the startsWith checks on its output depend on.
     */
    private static OpenPGPContext encoder(String key, boolean encrypt, boolean sign) throws Exception {
        OpenPGPContext context = Fixtures.context(key);
        context.setPerformEncryption(encrypt);
        context.setPerformSign(sign);
        context.setOptionAsciiOutput(true);
        return context;
    }

    private static OpenPGPContext decoder(String key, boolean decrypt, boolean verify) throws Exception {
        OpenPGPContext context = Fixtures.context(key);
        context.setPerformDecryption(decrypt);
        context.setPerformVerification(verify);
        return context;
    }

    @Test
    void encryptsToARecipientOrToTheMainKey() throws Exception {
        OpenPGPContext alice = encoder("alice", true, false);
        // Fixtures.alias reads bob's public key file, so the recipient is named as the ring knows
        // him.
        alice.setRecipients(new String[] { Fixtures.alias("bob") });
        byte[] message = Fixtures.encode(alice, Fixtures.DATA);
        assertTrue(Fixtures.text(message).startsWith("-----BEGIN PGP MESSAGE-----"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(ENCRYPTION_DECRYPTED, Fixtures.decode(decoder("bob", true, false), message, out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());

        // With the recipients cleared and compression off, the decoder for alice's own key reads
        // the message.
        alice.setRecipients(null);
        alice.setOptionCompress(false);
        out.reset();
        assertEquals(ENCRYPTION_DECRYPTED, Fixtures.decode(decoder("alice", true, false), Fixtures.encode(alice, Fixtures.DATA), out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());
    }

    @Test
    void signaturesOfEachFormVerify() throws Exception {
        OpenPGPContext alice = encoder("alice", false, true);
        OpenPGPContext verifier = decoder("bob", false, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(SIGNATURE_GOOD, Fixtures.decode(verifier, Fixtures.encode(alice, Fixtures.DATA), out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());

        alice.setOptionOldFormat(true);
        // A null output stream is accepted here, since only the status is checked.
        assertEquals(SIGNATURE_GOOD, Fixtures.decode(verifier, Fixtures.encode(alice, Fixtures.DATA), null));

        alice.setOptionOldFormat(false);
        alice.setOptionClearSign(true);
        // The first input line ends in a space and a tab; the clear-signed text keeps them, but
        // the verified output equals DATA without them, so trailing whitespace is dropped from the
        // decoded text.
        String clear = Fixtures.text(Fixtures.encode(alice, "line one \t\nline two\n".getBytes("UTF-8")));
        assertTrue(clear.startsWith("-----BEGIN PGP SIGNED MESSAGE-----") && clear.contains("\nline one \t\nline two\n"), clear);
        out.reset();
        assertEquals(SIGNATURE_GOOD, Fixtures.decode(verifier, clear.getBytes("UTF-8"), out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());

        String changed = clear.replace("line one", "line 0ne");
        // Changing one character in the signed text makes the signature bad.
        assertEquals(SIGNATURE_BAD, Fixtures.decode(verifier, changed.getBytes("UTF-8"), null));
    }

    @Test
    void detachedSignatureVerifiesOnlyTheSignedData() throws Exception {
        OpenPGPContext alice = encoder("alice", false, true);
        alice.setOptionDetached(true);
        byte[] signature = Fixtures.encode(alice, Fixtures.DATA);
        assertTrue(Fixtures.text(signature).startsWith("-----BEGIN PGP SIGNATURE-----"));
        OpenPGPContext verifier = decoder("bob", false, true);
        // The detached signature travels as a separate named stream, and the data itself is the
        // input.
        assertEquals(SIGNATURE_GOOD, verifier.decryptAndOrVerify(new ByteArrayInputStream(Fixtures.DATA), null,
            new ByteArrayInputStream(signature), "data.sig"));
        // Data that differs from what was signed gives bad combined with unknown.
        assertEquals(SIGNATURE_BAD | SIGNATURE_UNKNOWN, verifier.decryptAndOrVerify(new ByteArrayInputStream("changed".getBytes()),
            null, new ByteArrayInputStream(signature), "data.sig"));
        // Passing the data where the signature belongs is refused with an exception rather than a
        // status.
        assertThrows(ConfigInvalidSignatureContentException.class, () -> verifier.decryptAndOrVerify(
            new ByteArrayInputStream(Fixtures.DATA), null, new ByteArrayInputStream(Fixtures.DATA), "data"));
    }

    @Test
    void encryptedAndSignedMessageDecryptsAndVerifies() throws Exception {
        OpenPGPContext alice = encoder("alice", true, true);
        alice.setRecipients(new String[] { Fixtures.alias("bob") });
        OpenPGPContext bob = decoder("bob", true, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(ENCRYPTION_DECRYPTED | SIGNATURE_GOOD, Fixtures.decode(bob, Fixtures.encode(alice, Fixtures.DATA), out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());
        // After decoding, the context reports alice's key as the one it verified with.
        assertEquals(Fixtures.alias("alice"), bob.getLastVerificationKey().getAlias());
    }

    @Test
    void asciiArmorWrapsTheDataUnsigned() throws Exception {
        ByteArrayOutputStream armoured = new ByteArrayOutputStream();
        new OpenPGPContext().asciiArmor(new ByteArrayInputStream(Fixtures.DATA), armoured);
        assertTrue(Fixtures.text(armoured.toByteArray()).startsWith("-----BEGIN PGP MESSAGE-----"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // asciiArmor needs no key, and the armoured data verifies as unsigned while still decoding
        // to DATA.
        assertEquals(SIGNATURE_UNSIGNED, Fixtures.decode(decoder("bob", false, true), armoured.toByteArray(), out));
        assertArrayEquals(Fixtures.DATA, out.toByteArray());
    }

    @Test
    void unknownSignersKeysAndWrongPassphrasesAreReported() throws Exception {
        byte[] byCarol = Fixtures.encode(encoder("carol", false, true), Fixtures.DATA);
        // Carol's key is not in the alice-and-bob ring, so her signature comes back as bad and
        // unknown rather than as an exception.
        assertEquals(SIGNATURE_BAD | SIGNATURE_UNKNOWN, Fixtures.decode(decoder("bob", false, true), byCarol, null));

        OpenPGPContext alice = encoder("alice", true, false);
        alice.setRecipients(new String[] { Fixtures.alias("bob") });
        byte[] toBob = Fixtures.encode(alice, Fixtures.DATA);
        // A message encrypted only to bob cannot be opened with alice's key, and this is reported
        // by an exception.
        assertThrows(ConfigUnknownKeyIdException.class, () -> Fixtures.decode(decoder("alice", true, false), toBob, null));

        OpenPGPContext bob = decoder("bob", true, false);
        bob.setPassword(new Password("wrong".toCharArray()));
        // decryptAndOrVerify is called directly so that Fixtures.decode does not replace the wrong
        // password with a fresh correct one.
        assertThrows(ConfigInvalidPassphraseException.class,
            () -> bob.decryptAndOrVerify(new ByteArrayInputStream(toBob), new ByteArrayOutputStream(), null, null));
    }
}
