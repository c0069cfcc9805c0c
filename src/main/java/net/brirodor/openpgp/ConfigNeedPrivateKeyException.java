/*
 * Configuration error carrying no text, parameters or cause; it has only the implicit constructor.
 */
package net.brirodor.openpgp;

public class ConfigNeedPrivateKeyException extends OpenPGPConfigException {
    private static final long serialVersionUID = 6972474760778724309L;
}
