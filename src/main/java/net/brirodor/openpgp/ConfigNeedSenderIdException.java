/*
 * Argument-free configuration error; the compiler-supplied constructor calls the parent's
 * no-argument one.
 */
package net.brirodor.openpgp;

public class ConfigNeedSenderIdException extends OpenPGPConfigException {
    private static final long serialVersionUID = -2626899643889341901L;
}
