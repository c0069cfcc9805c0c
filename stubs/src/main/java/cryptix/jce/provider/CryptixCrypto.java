/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.jce.provider;

import java.security.Provider;

/** The crypto provider; the OpenPGP work itself is done by Bouncy Castle. */
public final class CryptixCrypto extends Provider {
    private static final long serialVersionUID = 1L;

    public CryptixCrypto() {
        super("CryptixCrypto", "1.0", "Cryptix crypto provider (stand-in over Bouncy Castle)");
    }
}
