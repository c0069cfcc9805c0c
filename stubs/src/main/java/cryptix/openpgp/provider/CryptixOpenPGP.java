/*
 * Stand-in for the Cryptix OpenPGP API (no package registry serves it): own code written from the
 * library's calls, handing the OpenPGP work on to Bouncy Castle.
 */
package cryptix.openpgp.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

/** The OpenPGP provider: every getInstance of this API needs it registered. */
public final class CryptixOpenPGP extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "CryptixOpenPGP";

    public CryptixOpenPGP() {
        super(NAME, "1.0", "Cryptix OpenPGP provider (stand-in over Bouncy Castle)");
    }

    /**
     * Passes when this provider is registered and the algorithm is one of the given names.
     */
    public static void check(String algorithm, String... names) throws NoSuchAlgorithmException {
        if (Security.getProvider(NAME) == null || !Arrays.asList(names).contains(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm + " is not available from " + NAME);
        }
    }
}
