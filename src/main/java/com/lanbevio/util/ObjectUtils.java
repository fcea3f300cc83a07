package com.lanbevio.util;

import java.util.Arrays;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Returns the string form of the object, or an empty string for null. */
    public static String toNonNullString(Object object) {
        return (object != null) ? object.toString() : "";
    }

    /** Compares two arrays element by element; two nulls are equal. */
    public static boolean equals(Object[] a, Object[] b) {
        return Arrays.equals(a, b);
    }
}
