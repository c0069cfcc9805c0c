/*
 * A checked exception whose message is either a given text, the parameters joined with ", ", or,
 * when there are no parameters, the cause's toString.
 */
package net.brirodor.util.lang;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Checked exception whose message is a local text, a list of parameters or the cause's message.
 */
public class MessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageException() {
        super();
    }

    /**
     * The throwable constructor likewise takes the cause's toString as its message when the cause
     * is not null.
     */
    public MessageException(Throwable causedBy) {
        super(causedBy);
    }

    public MessageException(String localText) {
        super(localText);
    }

    public MessageException(Object[] parameters) {
        // For parameters {"a", 1, null} the message is "a, 1, null"; a null array gives a null
        // message.
        super(join(parameters));
    }

    public MessageException(Object[] parameters, Throwable causedBy) {
        // With null parameters the message falls back to the cause's toString, or to null when
        // there is no cause either.
        super(parameters != null ? join(parameters) : (causedBy == null ? null : causedBy.toString()), causedBy);
    }

    private static String join(Object[] parameters) {
        return parameters == null ? null
            : Arrays.stream(parameters).map(String::valueOf).collect(Collectors.joining(", "));
    }
}
