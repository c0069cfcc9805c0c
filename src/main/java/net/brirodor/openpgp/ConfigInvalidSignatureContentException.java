/*
 * Configuration error that passes the sender up as the only element of a message parameter array.
 */
package net.brirodor.openpgp;

public class ConfigInvalidSignatureContentException extends OpenPGPConfigException {
    private static final long serialVersionUID = -8834502288480815631L;

    public ConfigInvalidSignatureContentException(String sender) {
        super(new String[] { sender });
    }
}
