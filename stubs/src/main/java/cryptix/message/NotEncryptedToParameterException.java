/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.message;

/** The message is not encrypted to the key given. */
public class NotEncryptedToParameterException extends MessageException {
    private static final long serialVersionUID = 1L;

    public NotEncryptedToParameterException(String message) {
        super(message);
    }
}
