/*
 * Keeps its own copy of a password's characters so callers can wipe theirs. Reads hand out copies,
 * and clear zero-fills the held copy.
 */
package net.brirodor.util;

import java.util.Arrays;

/**
 * Holds a copy of a password that can be wiped with {@link #clear()}.
 */
public final class Password {
    private char[] password;

    public Password(char[] password) {
        // Cloning here keeps later changes to the caller's array from reaching this object.
        this.password = (password == null ? null : password.clone());
    }

    public char[] getPassword() {
        return (password == null ? null : password.clone());
    }

    public boolean isEmpty() {
        return password == null || password.length == 0;
    }

    public void clear() {
        if (password != null) {
            Arrays.fill(password, '\0');
            // After clear the object acts like one built from null: isEmpty is true and
            // getPassword returns null.
            password = null;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two cleared passwords are equal, since Arrays.equals treats two nulls as equal.
        return (other instanceof Password) && Arrays.equals(password, ((Password) other).password);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(password);
    }
}
