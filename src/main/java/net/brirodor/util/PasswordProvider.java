package net.brirodor.util;

/**
 * Supplies a password on request.
 */
public interface PasswordProvider {
    Password getPassword(String hint);
}
