/*
 * Configuration error that carries the fixed text "OpenPGP", a caller's text or a wrapped cause.
 */
package net.brirodor.openpgp;

/**
 * Raised when setting up the Cryptix providers fails.
 */
public class ConfigCryptixSetupException extends OpenPGPConfigException {
    private static final long serialVersionUID = -9137709947461774768L;

    public ConfigCryptixSetupException() {
        // The no-argument form passes "OpenPGP" up as local text.
        super("OpenPGP");
    }

    public ConfigCryptixSetupException(String localText) {
        super(localText);
    }

    public ConfigCryptixSetupException(Throwable causedBy) {
        super(causedBy);
    }
}
