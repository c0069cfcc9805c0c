/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

import cryptix.pki.KeyID;

/** The key id hints, how many keys were tried before, and the last one handed out. */
public final class VerificationKeyRequest {
    private final KeyID[] keyIDHints;
    private final int retryCount;
    private final VerificationKeyReturnValue lastResult;

    public VerificationKeyRequest(KeyID[] keyIDHints, int retryCount, VerificationKeyReturnValue lastResult) {
        this.keyIDHints = keyIDHints;
        this.retryCount = retryCount;
        this.lastResult = lastResult;
    }

    public KeyID[] getKeyIDHints() {
        return keyIDHints;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public VerificationKeyReturnValue getLastResult() {
        return lastResult;
    }
}
