package com.lanbevio.util;

/**
 * Thrown when a value fails validation.
 */
public class ValidationException extends Exception {

    /**
     * A checked exception; the message describes the value that failed.
     */
    public ValidationException(String message) {
        super(message);
    }
}
