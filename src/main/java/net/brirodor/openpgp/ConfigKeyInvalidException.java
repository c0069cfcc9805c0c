/*
 * Configuration error whose two message parameters are the key id and then the source.
 */
package net.brirodor.openpgp;

public class ConfigKeyInvalidException extends OpenPGPConfigException {
    private static final long serialVersionUID = 3463842387282408598L;

    public ConfigKeyInvalidException(String keyId, String source) {
        super(new String[] { keyId, source });
    }
}
