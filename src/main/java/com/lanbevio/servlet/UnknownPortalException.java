package com.lanbevio.servlet;

import javax.servlet.ServletRequest;

/**
 * Thrown if a request refers to a portal that is not known to the application.
 */
public class UnknownPortalException extends InvalidRequestException {

    /** Constructs a new instance with the specified detail message and name. */
    public UnknownPortalException(ServletRequest request, String message, String name) {
        // The name is passed on to InvalidRequestException unchanged.
        super(request, message, name);
    }

    /** Constructs a new instance with the specified detail message and nested cause. */
    public UnknownPortalException(ServletRequest request, String message, Throwable cause) {
        // The cause is kept for chaining.
        super(request, message, cause);
    }

}
