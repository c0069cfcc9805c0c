/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.pki;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;

/** A key with its user ids and certificates. */
public abstract class KeyBundle {
    public abstract Iterator<Principal> getPrincipals();

    /** The primary public key. */
    public abstract Iterator<PublicKey> getPublicKeys();

    /**
     * The private key of the given public key, null when the bundle holds none.
     *
     * @throws UnrecoverableKeyException on a wrong passphrase
     */
    public abstract PrivateKey getPrivateKey(PublicKey key, char[] passphrase) throws UnrecoverableKeyException;
}
