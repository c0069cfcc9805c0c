/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.pki;

public class KeyBundleException extends Exception {
    private static final long serialVersionUID = 1L;

    public KeyBundleException(String message) {
        super(message);
    }
}
