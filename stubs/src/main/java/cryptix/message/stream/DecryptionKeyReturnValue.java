/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.pki.KeyBundle;

import java.security.PrivateKey;

import javax.crypto.SecretKey;

/** A key to try (error 0): a bundle with its passphrase, or a private key; else an error. */
public final class DecryptionKeyReturnValue {
    private final int error;
    private final KeyBundle bundle;
    final char[] passphrase;
    private final PrivateKey privateKey;

    public DecryptionKeyReturnValue(KeyBundle bundle, char[] passphrase) {
        this(0, bundle, passphrase, null);
    }

    public DecryptionKeyReturnValue(PrivateKey privateKey) {
        this(0, null, null, privateKey);
    }

    public DecryptionKeyReturnValue(int error) {
        this(error, null, null, null);
    }

    private DecryptionKeyReturnValue(int error, KeyBundle bundle, char[] passphrase, PrivateKey privateKey) {
        this.error = error;
        this.bundle = bundle;
        this.passphrase = passphrase;
        this.privateKey = privateKey;
    }

    public int getError() {
        return error;
    }

    public KeyBundle getBundle() {
        return bundle;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** A symmetric session key; this stand-in hands out none. */
    public SecretKey getSecretKey() {
        return null;
    }
}
