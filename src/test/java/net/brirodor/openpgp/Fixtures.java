package net.brirodor.openpgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.brirodor.util.Password;

/**
 * Test keys made with gpg: alice (expires 2040-01-01) and bob (certified by alice), both with the
 * passphrase "secret", and carol, whose secret key has no passphrase. Each has an encryption sub key.
 */
final class Fixtures {
    static final String PASSPHRASE = "secret";
    static final byte[] DATA = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);

    private Fixtures() {
    }

    /** The named key files one after another, as a key ring. */
    static InputStream keys(String... names) {
        List<InputStream> streams = new ArrayList<InputStream>();
        for (String name : names) {
            streams.add(Fixtures.class.getResourceAsStream(name + ".asc"));
        }
        return new SequenceInputStream(Collections.enumeration(streams));
    }

    static Password password() {
        return new Password(PASSPHRASE.toCharArray());
    }

    static String alias(String name) throws Exception {
        return OpenPGPTool.loadKey(keys(name + ".pub"), name).getAlias();
    }

    /** A context with the named secret key as main key and the public ring of alice and bob. */
    static OpenPGPContext context(String secretKey) throws Exception {
        OpenPGPContext context = new OpenPGPContext();
        context.setKey(keys(secretKey + ".sec"), secretKey + ".sec.asc");
        context.setPublicKeyRing(keys("alice.pub", "bob.pub"), "public.asc");
        return context;
    }

    /** Encodes with a fresh password. */
    static byte[] encode(OpenPGPContext context, byte[] data) throws Exception {
        context.setPassword(password());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        context.encryptAndOrSign(new ByteArrayInputStream(data), out);
        return out.toByteArray();
    }

    /** Decodes with a fresh password; returns the status and leaves the data in out. */
    static int decode(OpenPGPContext context, byte[] message, ByteArrayOutputStream out) throws Exception {
        context.setPassword(password());
        return context.decryptAndOrVerify(new ByteArrayInputStream(message), out, null, null);
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
