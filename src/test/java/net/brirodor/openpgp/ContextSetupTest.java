/*
 * Tests three things. First, how an OpenPGPContextSetup moves settings between named variables and
 * a context. Second, how a context's configuration check refuses each incomplete or inconsistent
 * setup. Third, how passwords come from a provider and are cached only for a timeout. The first
 * test runs a full cycle: variables with ${} references load into a setup, the setup saves back
 * into a mapper and a config, and a context is configured from it. Keys and rings come from test
 * resources through Fixtures.
 */
package net.brirodor.openpgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brirodor.util.Password;
import net.brirodor.util.ReplacementMapper;
import net.brirodor.util.ReplacementMapperConfig;
import net.brirodor.util.ReplacementMapperVariable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class ContextSetupTest {
    @Test
    void variablesMoveBetweenMapperSetupAndContext() throws Exception {
        // The key directory is derived from a test resource, so the ${keys} paths below point at
        // the resource files wherever they sit on disk.
        String keyDir = new File(Fixtures.class.getResource("alice.sec.asc").toURI()).getParent();
        ReplacementMapper mapper = new ReplacementMapper();
        mapper.setVariable("keys", keyDir);
        mapper.setVariable(OpenPGPContextSetup.VAR_ASCII_OUTPUT, "true");
        mapper.setVariable(OpenPGPContextSetup.VAR_SIGN_WITH, "0x291F2DC8");
        // The recipients include extra spaces and an empty entry; the setup hands them back as "a,
        // b".
        mapper.setVariable(OpenPGPContextSetup.VAR_ENCRYPT_TO, " a ,, b ");
        // The setup resolves ${keys} through the mapper, as the file name assertion below shows.
        mapper.setVariable(OpenPGPContextSetup.VAR_PRIVATE_KEY, "${keys}/alice.sec.asc");
        mapper.setVariable(OpenPGPContextSetup.VAR_PUBLIC_KEYRING, "${keys}/bob.pub.asc");
        mapper.setVariable(OpenPGPContextSetup.VAR_PWD_TIMEOUT, "5");
        OpenPGPContextSetup setup = new OpenPGPContextSetup();
        setup.loadFromVariables(mapper, true);
        assertTrue(setup.isOptionAsciiOutput());
        assertEquals("a, b", setup.getRecipients());
        assertEquals(keyDir + "/alice.sec.asc", setup.getKeyFileName());
        assertEquals(5, setup.getPasswordCacheTimeout());

        ReplacementMapper saved = new ReplacementMapper();
        saved.setVariable(OpenPGPContextSetup.VAR_COMPRESS, "false");
        ReplacementMapperConfig config = new ReplacementMapperConfig();
        ReplacementMapperVariable defined = new ReplacementMapperVariable(OpenPGPContextSetup.VAR_OLD_FORMAT, "true");
        config.addVariable(defined);
        setup.saveToVariables(saved, config);
        // The setup's compression value overwrites the "false" written before, and the unset
        // private key ring is saved as an empty string.
        assertEquals("true", saved.getVariable(OpenPGPContextSetup.VAR_COMPRESS));
        assertEquals("", saved.getVariable(OpenPGPContextSetup.VAR_PRIVATE_KEYRING));
        // The config gains a recipients entry but none for compression, and getVariable still
        // finds the old-format definition added before saving.
        assertEquals("a, b", config.getVariable(OpenPGPContextSetup.VAR_ENCRYPT_TO).getValue());
        assertNull(config.getVariable(OpenPGPContextSetup.VAR_COMPRESS));
        assertSame(defined, config.getVariable(OpenPGPContextSetup.VAR_OLD_FORMAT));

        OpenPGPContext context = new OpenPGPContext();
        // The context loads the key and ring the setup names; the key's alias equals the sign-with
        // value given above.
        context.setupFrom(setup);
        assertTrue(context.isOptionAsciiOutput());
        assertEquals("0x291F2DC8", context.getSender());
        assertEquals("a, b", context.getRecipients());
        assertEquals("0x291F2DC8", context.getKey().getAlias());
        assertTrue(context.getPublicKeyRing().containsAlias("0x7B366909"));
        assertEquals(5, context.getPasswordCacheTimeout());

        mapper.setVariable(OpenPGPContextSetup.VAR_PWD_TIMEOUT, "soon");
        setup.loadFromVariables(mapper);
        // The one-argument reload passes over the unparsable timeout "soon", leaving the earlier
        // 5.
        assertEquals(5, setup.getPasswordCacheTimeout());
    }

    /**
     * Each step repairs the previous refusal and triggers the next: no operation, signing with no
     * key, a public key where a private one is needed, a wrong passphrase, and sign combined with
     * verify, until the setup passes.
     */
    @Test
    void validationRefusesEachUnsoundSetup() throws Exception {
        OpenPGPContext context = new OpenPGPContext();
        assertRefused(ConfigNoOperationGivenException.class, context);
        context.setPerformSign(true);
        assertRefused(ConfigNeedKeyException.class, context);

        context.setKey(Fixtures.keys("alice.pub"), "alice.pub.asc");
        assertRefused(ConfigNeedPrivateKeyException.class, context);
        context.setKey(Fixtures.keys("alice.sec"), "alice.sec.asc");
        context.setPassword(new Password("wrong".toCharArray()));
        assertRefused(ConfigInvalidPassphraseException.class, context);
        context.setPassword(Fixtures.password());
        context.setPerformVerification(true);
        // Verification alongside signing is refused even with a valid key and password.
        assertRefused(ConfigInvalidOperationCombinationException.class, context);
        context.setPerformVerification(false);
        context.setPassword(Fixtures.password());
        context.validateConfiguration();

        OpenPGPContext carol = Fixtures.context("carol");
        carol.setPerformSign(true);
        // With no password set, signing with carol's key is refused as needing a passphrase.
        assertRefused(ConfigNeedPassphraseException.class, carol);

        OpenPGPContext encrypting = new OpenPGPContext();
        encrypting.setPerformEncryption(true);
        // With no recipients given, encrypting is refused; once the ring is set, one unknown id
        // among two recipients is enough to refuse it.
        assertRefused(ConfigNeedRecipientsException.class, encrypting);
        encrypting.setPublicKeyRing(Fixtures.keys("alice.pub", "bob.pub"), "public.asc");
        encrypting.setRecipients(new String[] { "0x7B366909", "0xDEADBEEF" });
        assertRefused(ConfigUnknownKeyIdException.class, encrypting);

        OpenPGPContext ring = new OpenPGPContext();
        ring.setPrivateKeyRing(Fixtures.keys("alice.sec", "bob.sec"), "secret.asc");
        ring.setPerformSign(true);
        ring.setPassword(Fixtures.password());
        // With only a private key ring, signing needs a sender id to pick the key from that ring.
        assertRefused(ConfigNeedSenderIdException.class, ring);
        ring.setSender("0xDEADBEEF");
        ring.setPassword(Fixtures.password());
        assertRefused(ConfigUnknownKeyIdException.class, ring);
        ring.setSender("0x7b366909");
        ring.setPassword(Fixtures.password());
        ring.validateConfiguration();
        // The lowercase sender id matched, and the chosen key reports its alias in uppercase.
        assertEquals("0x7B366909", ring.getKey().getAlias());
    }

    /**
     * Wraps validateConfiguration as an Executable so assertThrows can check the exception class,
     * which also accepts subclasses.
     */
    private static void assertRefused(Class<? extends Throwable> expected, OpenPGPContext context) {
        Executable validation = context::validateConfiguration;
        assertThrows(expected, validation);
    }

    /**
     * The provider receives the key's user id as its hint. With the default timeout the password
     * is not kept after the call, and a password-changed event is sent. With a timeout of 1 the
     * password is cached and later dropped.
     */
    @Test
    void passwordComesFromTheProviderAndIsClearedAfterItsTimeout() throws Exception {
        OpenPGPContext context = Fixtures.context("alice");
        context.setPerformSign(true);
        List<String> hints = new ArrayList<String>();
        context.setPasswordProvider(hint -> {
            hints.add(hint);
            return Fixtures.password();
        });
        List<String> events = new ArrayList<String>();
        context.addContextListener(event -> events.add(event.getKind() + " " + event));

        context.encryptAndOrSign(new java.io.ByteArrayInputStream(Fixtures.DATA), new java.io.ByteArrayOutputStream());
        assertEquals("Alice Example <alice@example.com>", hints.get(0));
        assertFalse(context.hasCachedPassword());
        // Events are recorded as their kind followed by their toString, so this entry is the kind
        // plus "PasswordChanged".
        assertTrue(events.contains(OpenPGPContextEvent.EVENT_KIND_PASSWORD_CHANGED + " PasswordChanged"), events.toString());

        context.setPasswordCacheTimeout(1);
        context.encryptAndOrSign(new java.io.ByteArrayInputStream(Fixtures.DATA), new java.io.ByteArrayOutputStream());
        assertTrue(context.hasCachedPassword());
        // Polls for up to three seconds rather than sleeping a fixed time, so the check ends as
        // soon as the cache is cleared.
        long end = System.currentTimeMillis() + 3000;
        while (context.hasCachedPassword() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(context.hasCachedPassword());

        events.clear();
        context.setPassword(Fixtures.password());
        context.clearCachedPassword();
        // Setting a password and then clearing it together send exactly two events.
        assertEquals(2, events.size());
    }
}
