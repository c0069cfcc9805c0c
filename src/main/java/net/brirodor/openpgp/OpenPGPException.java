/*
 * Root OpenPGP exception on top of MessageException, which receives local text or a parameter
 * array, each with or without a cause.
 */
package net.brirodor.openpgp;

import net.brirodor.util.lang.MessageException;

public class OpenPGPException extends MessageException {
    private static final long serialVersionUID = 911997570713218760L;

    public OpenPGPException() {
        super();
    }

    public OpenPGPException(Throwable causedBy) {
        super(causedBy);
    }

    public OpenPGPException(String localText) {
        super(localText);
    }

    public OpenPGPException(Object[] parameters) {
        super(parameters);
    }

    public OpenPGPException(String localText, Throwable causedBy) {
        // With a cause, the text is not sent as local text: it is wrapped as the only element of
        // the parameter array.
        super(new Object[] { localText }, causedBy);
    }

    public OpenPGPException(Object[] parameters, Throwable causedBy) {
        super(parameters, causedBy);
    }
}
