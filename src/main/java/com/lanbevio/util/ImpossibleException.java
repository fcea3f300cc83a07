package com.lanbevio.util;

/**
 * Thrown from a branch that cannot be reached, such as a checked exception that a call declares
 * but never throws.
 */
public class ImpossibleException extends RuntimeException {

    public ImpossibleException(Throwable cause) {
        // Keeps the cause, so the unexpected exception still shows in stack traces.
        super(cause);
    }
}
