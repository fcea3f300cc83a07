package com.lanbevio.util;

/**
 * An object that may stand for "none" in place of null.
 */
public interface Nullable {

    /**
     * True when this object stands for none, so callers can test it instead of testing for null.
     */
    boolean isNull();
}
