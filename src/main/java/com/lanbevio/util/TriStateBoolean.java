package com.lanbevio.util;

import java.io.Serializable;

/**
 * A boolean that may also be unknown.
 */
public final class TriStateBoolean implements Serializable {

    public static final TriStateBoolean TRUE = new TriStateBoolean("true");
    public static final TriStateBoolean FALSE = new TriStateBoolean("false");
    public static final TriStateBoolean UNKNOWN = new TriStateBoolean("unknown");

    private final String _name;

    private TriStateBoolean(String name) {
        _name = name;
    }

    /** Returns TRUE or FALSE for a string that names one, in any case, else UNKNOWN. */
    public static TriStateBoolean forName(String name) {
        // A null name, or any other string such as "yes", gives UNKNOWN.
        if (TRUE._name.equalsIgnoreCase(name))
            return TRUE;
        if (FALSE._name.equalsIgnoreCase(name))
            return FALSE;
        return UNKNOWN;
    }

    public boolean isTrue() {
        // Identity comparison relies on there being only these three instances.
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    /** Returns true if this may have the value, which an unknown value may. */
    public boolean couldBe(boolean value) {
        // UNKNOWN could be either value; TRUE could only be true, and FALSE only false.
        return this == UNKNOWN || isTrue() == value;
    }

    /** Keeps the constants unique when deserialised. */
    private Object readResolve() {
        // Maps the deserialised copy back to the constant of its name, so == comparisons keep
        // working.
        return forName(_name);
    }

    public String toString() {
        return _name;
    }
}
