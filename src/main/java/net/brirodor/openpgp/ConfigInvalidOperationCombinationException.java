/*
 * Configuration error with no data; its implicit constructor calls the parent's no-argument
 * constructor.
 */
package net.brirodor.openpgp;

public class ConfigInvalidOperationCombinationException extends OpenPGPConfigException {
    private static final long serialVersionUID = 52249016982418770L;
}
