package net.brirodor.util;

import java.util.ArrayList;

/**
 * Array list used by the OpenPGP classes.
 */
public class ShieldableArrayList<E> extends ArrayList<E> {
    private static final long serialVersionUID = 1L;

    public ShieldableArrayList() {
        super();
    }
}
