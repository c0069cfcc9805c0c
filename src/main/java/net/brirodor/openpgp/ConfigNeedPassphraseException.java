/*
 * Configuration error with no fields or arguments; the default constructor reaches
 * OpenPGPConfigException().
 */
package net.brirodor.openpgp;

public class ConfigNeedPassphraseException extends OpenPGPConfigException {
    private static final long serialVersionUID = 2296063893518479658L;
}
