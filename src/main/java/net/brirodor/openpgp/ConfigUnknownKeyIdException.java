/*
 * Configuration error that passes the key id up as local text, not as a message parameter.
 */
package net.brirodor.openpgp;

public class ConfigUnknownKeyIdException extends OpenPGPConfigException {
    private static final long serialVersionUID = -932496655294133845L;

    public ConfigUnknownKeyIdException(String keyId) {
        super(keyId);
    }
}
