/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

/** An OpenPGP message. */
public abstract class Message {
    /** The message's OpenPGP packets. */
    public abstract byte[] getEncoded() throws MessageException;
}
