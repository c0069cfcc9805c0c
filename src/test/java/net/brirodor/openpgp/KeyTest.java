/*
 * Checks how OpenPGPTool loads single OpenPGP keys and key rings from fixture key files. It covers
 * the ids, fingerprint, principal and expiration read from a key, the text dump of a secret key,
 * alias lookup in a ring, and the exceptions raised for input with no key, an alias the ring lacks
 * and a garbled armoured block. Each test loads its keys afresh through Fixtures.keys, so no state
 * passes between tests.
 */
package net.brirodor.openpgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class KeyTest {
    private static final String ALICE = "0x291F2DC8";
    private static final String BOB = "0x7B366909";

    @Test
    void loadKeyGivesItsIdsPrincipalAndExpiration() throws Exception {
        OpenPGPKey alice = OpenPGPTool.loadKey(Fixtures.keys("alice.pub"), "alice");
        assertEquals("07D3C1A5BE22F1F56B7B510621A1D35D291F2DC8", alice.getFingerprint());
        // The display form splits the 40 hex digits into ten groups of four, separated by single
        // spaces.
        assertEquals("07D3 C1A5 BE22 F1F5 6B7B 5106 21A1 D35D 291F 2DC8", alice.getFingerprintForDisplay());
        assertEquals(ALICE, alice.getAlias());
        assertEquals("0x21A1D35D291F2DC8", alice.getKeyId());
        assertEquals("Alice Example <alice@example.com>", alice.getPrincipal().getName());
        // getTime gives milliseconds since the epoch, so the expiration is compared as an exact
        // instant.
        assertEquals(2209032000000L, alice.getExpirationDate().getTime());
        assertFalse(alice.isPrivateKey());

        OpenPGPKey bob = OpenPGPTool.loadKey(Fixtures.keys("bob.sec"), "bob");
        assertEquals(BOB, bob.getAlias());
        // A key that never expires reports null here, not a far-off date.
        assertNull(bob.getExpirationDate());
        assertTrue(bob.isPrivateKey());
    }

    @Test
    void dumpShowsSubKeysAndCertificates() throws Exception {
        String dump = OpenPGPTool.loadKey(Fixtures.keys("bob.sec"), "bob").dumpToString(true);
        // Splitting on \R accepts any line break, so the test passes whatever separator the dump
        // uses.
        List<String> lines = Arrays.asList(dump.split("\\R"));
        for (String line : new String[] { "Key type:      OpenPGP Private Key", "Expiration:    never",
            "Principal(s):  Bob Example <bob@example.com>", "Public Key:    " + BOB,
            "- Fingerprint: 4D5C D683 AFCD 10CD 0EFB 4FC7 A789 A662 7B36 6909", "- Format:      OpenPGP 1024-bit RSA",
            "Sub Keys:", "- Alias:       0xCEE40D00", "  Format:      OpenPGP 1024-bit RSA", "Certificates:",
            "- Issuer Key:  " + ALICE + " - (foreign signature)", "- Issuer Key:  " + BOB + " - (self signed)",
            "  Cert Usage:  exportable revocable", "  Key Usage:   certify-keys sign-data" }) {
            // Each expected line must match a dump line in full, including its padding; on failure
            // the message shows the whole dump.
            assertTrue(lines.contains(line), line + " missing in\n" + dump);
        }
        // Besides being present, the foreign signature must be listed before the self signature.
        assertTrue(lines.indexOf("- Issuer Key:  " + ALICE + " - (foreign signature)")
            < lines.indexOf("- Issuer Key:  " + BOB + " - (self signed)"), dump);
        // (?s) lets . cross line breaks, so the Validity line can sit anywhere in the dump; the
        // start time varies, so only its shape is checked.
        assertTrue(dump.matches("(?s).*  Validity:    \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\.\\.\\. forever.*"), dump);
    }

    @Test
    void keyRingFindsItsKeysByAlias() throws Exception {
        OpenPGPKeyRing ring = OpenPGPTool.loadKeyRing(Fixtures.keys("alice.pub", "bob.pub"), "public");
        assertEquals(2, ring.getSize());
        List<String> aliases = new ArrayList<String>();
        ring.getAliases().forEachRemaining(aliases::add);
        // The aliases are sorted by natural order before comparing, so their iteration order does
        // not matter: "0x291F2DC8" sorts before "0x7B366909" because '2' < '7'.
        aliases.sort(null);
        assertEquals(Arrays.asList(ALICE, BOB), aliases);
        assertTrue(ring.containsAlias(BOB) && ring.isKeyEntry(BOB));
        // The key found in the ring must match a separately loaded copy of bob.pub by key id.
        assertEquals(OpenPGPTool.loadKey(Fixtures.keys("bob.pub"), "bob").getKeyId(), ring.getKey(BOB).getKeyId());
        assertFalse(ring.getKey(BOB).isPrivateKey());

        OpenPGPKeyRing secret = OpenPGPTool.loadKeyRing(Fixtures.keys("alice.sec", "bob.sec"), "secret");
        assertTrue(secret.getKey(ALICE).isPrivateKey());
    }

    @Test
    void missingOrBrokenKeysAreRefused() throws Exception {
        assertThrows(ConfigKeyInvalidException.class,
            () -> OpenPGPTool.loadKey(new ByteArrayInputStream("no key here".getBytes(StandardCharsets.UTF_8)), "text"));
        OpenPGPKeyRing ring = OpenPGPTool.loadKeyRing(Fixtures.keys("alice.pub"), "public");
        assertFalse(ring.containsAlias(BOB) || ring.isKeyEntry(BOB));
        // An alias missing from the ring makes getKey throw rather than return null.
        assertThrows(ConfigKeyInvalidException.class, () -> ring.getKey(BOB));
        // The armour lines are valid but the body "!!" is not base64, so loadKeyRing must fail
        // with ConfigKeyRingInvalidException.
        byte[] broken = "-----BEGIN PGP PUBLIC KEY BLOCK-----\n\n!!\n-----END PGP PUBLIC KEY BLOCK-----\n".getBytes(StandardCharsets.UTF_8);
        assertThrows(ConfigKeyRingInvalidException.class, () -> OpenPGPTool.loadKeyRing(new ByteArrayInputStream(broken), "broken"));
    }
}
