/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

import cryptix.pki.KeyBundle;
import cryptix.pki.KeyID;

/** A signed message. */
public abstract class SignedMessage extends Message {
    /** The key ids of the signers. */
    public abstract KeyID[] getKeyIDHints();

    /** True when a signature of the bundle's keys is good; false when bad or none is the bundle's. */
    public abstract boolean verify(KeyBundle bundle) throws MessageException;

    /** The signed literal message. */
    public abstract Message getContents();
}
