package net.brirodor.util;

import java.util.logging.Level;

/**
 * Small logging facade that hands on to java.util.logging.
 */
public final class Logger {
    private final java.util.logging.Logger delegate;

    private Logger(java.util.logging.Logger delegate) {
        this.delegate = delegate;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void debug(String message) {
        delegate.log(Level.FINE, message);
    }

    public void info(String message) {
        delegate.log(Level.INFO, message);
    }

    public void warn(String message) {
        delegate.log(Level.WARNING, message);
    }

    public void warn(String message, Throwable thrown) {
        delegate.log(Level.WARNING, message, thrown);
    }

    public void error(String message, Throwable thrown) {
        delegate.log(Level.SEVERE, message, thrown);
    }

    public void fatal(String message) {
        delegate.log(Level.SEVERE, message);
    }

    public void fatal(String message, Throwable thrown) {
        delegate.log(Level.SEVERE, message, thrown);
    }
}
