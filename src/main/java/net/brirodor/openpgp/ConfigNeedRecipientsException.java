/*
 * Configuration error with no arguments, built through the parent's no-argument constructor.
 */
package net.brirodor.openpgp;

public class ConfigNeedRecipientsException extends OpenPGPConfigException {
    private static final long serialVersionUID = 6410103264731347401L;
}
