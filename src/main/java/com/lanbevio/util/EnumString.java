package com.lanbevio.util;

import java.io.Serializable;

/**
 * Base of type-safe enumerations whose constants are named by strings.
 */
public class EnumString implements Serializable {

    private final String _name;

    protected EnumString(String name) {
        // Fixed at construction; toString returns it unchanged.
        _name = name;
    }

    /** Returns the name of the constant. */
    public String toString() {
        return _name;
    }
}
