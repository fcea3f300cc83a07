package com.lanbevio.util;

/**
 * Thrown when a service cannot be looked up or created.
 */
public class ServiceLocatorException extends LanbevioException {

    /**
     * The cause is the underlying failure of the lookup, narrowing or create call.
     */
    public ServiceLocatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
