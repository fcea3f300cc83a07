package com.lanbevio.util;

/**
 * An exception that carries named properties in a {@link LanbevioException.Helper}.
 */
public interface ExceptionWrapper {

    /**
     * Lets LanbevioException.getProperty read properties from checked and unchecked exceptions
     * alike.
     */
    LanbevioException.Helper getHelper();
}
