/*
 * Abstract base for configuration errors. Most constructors pass their arguments unchanged to
 * OpenPGPException, so a subclass chooses between local text, a parameter array and a cause.
 */
package net.brirodor.openpgp;

public abstract class OpenPGPConfigException extends OpenPGPException {
    private static final long serialVersionUID = 8829580098438436809L;

    public OpenPGPConfigException() {
        super();
    }

    public OpenPGPConfigException(Throwable causedBy) {
        super(causedBy);
    }

    public OpenPGPConfigException(Object[] parameters) {
        super(parameters);
    }

    public OpenPGPConfigException(String localText) {
        super(localText);
    }

    public OpenPGPConfigException(Object[] parameters, Throwable causedBy) {
        super(parameters, causedBy);
    }

    public OpenPGPConfigException(String localText, Throwable causedBy) {
        // This calls the array-and-cause constructor here, so the text becomes the only message
        // parameter. The result matches OpenPGPException's own text-and-cause form.
        this(new Object[] { localText }, causedBy);
    }
}
