/*
 * Configuration error with only an implicit constructor, so it carries no text or parameters.
 */
package net.brirodor.openpgp;

public class ConfigNoOperationGivenException extends OpenPGPConfigException {
    private static final long serialVersionUID = -2955638760386244786L;
}
