/*
 * Configuration error that passes key id and source, in that order, as two message parameters.
 */
package net.brirodor.openpgp;

public class ConfigKeyRingInvalidException extends OpenPGPConfigException {
    private static final long serialVersionUID = 6912191766055742059L;

    public ConfigKeyRingInvalidException(String keyId, String source) {
        super(new String[] { keyId, source });
    }
}
