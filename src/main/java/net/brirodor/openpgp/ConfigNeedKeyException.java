/*
 * Parameterless configuration error; it is built only through the inherited no-argument path.
 */
package net.brirodor.openpgp;

public class ConfigNeedKeyException extends OpenPGPConfigException {
    private static final long serialVersionUID = 4361285278326551694L;
}
