/*
 * Wraps a java.util.logging logger named after a class. It maps debug to FINE, info to INFO, warn
 * to WARNING, and both error and fatal to SEVERE. Every public logging method goes through the
 * single private log call, and the enabled checks test the same levels.
 */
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

    /**
     * Each call builds a new facade, but java.util.logging returns the same delegate for the same
     * class name.
     */
    public static Logger getLogger(Class<?> clazz) {
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    /**
     * Lets callers skip building a message when the delegate would drop FINE anyway.
     */
    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINE);
    }

    public boolean isInfoEnabled() {
        return delegate.isLoggable(Level.INFO);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void warn(String message, Throwable thrown) {
        log(Level.WARNING, message, thrown);
    }

    public void error(String message, Throwable thrown) {
        log(Level.SEVERE, message, thrown);
    }

    public void fatal(String message) {
        log(Level.SEVERE, message, null);
    }

    public void fatal(String message, Throwable thrown) {
        log(Level.SEVERE, message, thrown);
    }

    /** Names the logger's class as the source, not this facade. */
    private void log(Level level, String message, Throwable thrown) {
        // logp is handed the source class explicitly, with no method name; thrown is null for
        // plain messages.
        delegate.logp(level, delegate.getName(), null, message, thrown);
    }
}
