package net.brirodor.openpgp;

/**
 * Event when the OpenPGP context is modified.
 */
public final class OpenPGPContextEvent {
    /**
     * Indicates that the password has changed.
     */
    public static final int EVENT_KIND_PASSWORD_CHANGED = 1;

    // the initiator of this event
    private final OpenPGPContext source;
    /**
     * Holds one of the EVENT_KIND_* constants. Other values are kept but shown as "Unknown".
     */
    private final int kind;

    /**
     * Creates a contextModified() event message.
     *
     * @param source EventSource that should be forwarded
     * @param event kind of event in question
     */
    OpenPGPContextEvent(OpenPGPContext source, int event) {
        // Package-private, so only code in this package can raise these events.
        this.source = source;
        this.kind = event;
    }

    /**
     * Obtains the eventual source.
     *
     * @return the source.
     */
    public final OpenPGPContext getSource() {
        return source;
    }

    /**
     * Provides the kind of changing event.
     *
     * @return modification kind
     */
    public final int getKind() {
        return kind;
    }

    @Override
    public String toString() {
        // Any kind without a case of its own prints as "Unknown".
        switch (kind) {
        case EVENT_KIND_PASSWORD_CHANGED:
            return "PasswordChanged";

        default:
            return "Unknown";
        }
    }
}
