/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message.stream;

/** Hands the decoder the keys to try for verification. */
public interface VerificationKeyCallback {
    VerificationKeyReturnValue getVerificationKey(VerificationKeyRequest request);
}
