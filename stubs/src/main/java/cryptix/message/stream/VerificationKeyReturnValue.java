/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.pki.KeyBundle;

import java.security.PublicKey;

/** A key to try (error 0), or an error. */
public final class VerificationKeyReturnValue {
    private final int error;
    private final KeyBundle bundle;

    public VerificationKeyReturnValue(KeyBundle bundle) {
        this.error = 0;
        this.bundle = bundle;
    }

    public VerificationKeyReturnValue(int error) {
        this.error = error;
        this.bundle = null;
    }

    public int getError() {
        return error;
    }

    public KeyBundle getBundle() {
        return bundle;
    }

    /** The bundle's primary key. */
    public PublicKey getPublicKey() {
        return bundle == null ? null : bundle.getPublicKeys().next();
    }
}
