/*
 * Configuration error without arguments; only the implicit no-argument constructor is available.
 */
package net.brirodor.openpgp;

public class ConfigInvalidPassphraseException extends OpenPGPConfigException {
    private static final long serialVersionUID = -2638396230592925852L;
}
