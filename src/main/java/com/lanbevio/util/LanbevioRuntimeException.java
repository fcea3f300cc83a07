package com.lanbevio.util;

import java.text.MessageFormat;

/**
 * Unchecked exception carrying named properties like {@link LanbevioException}.
 */
public class LanbevioRuntimeException extends RuntimeException implements ExceptionWrapper {

    private final LanbevioException.Helper helper;

    public LanbevioRuntimeException(String message) {
        // No cause and no arguments, so the message is used as written.
        this(message, null, null);
    }

    public LanbevioRuntimeException(String message, Throwable cause) {
        this(message, cause, null);
    }

    /**
     * The message pattern is formatted with the objects as {@link MessageFormat} arguments only
     * when objects are given.
     */
    public LanbevioRuntimeException(String msgPattern, Throwable nested, Object[] objects) {
        // With objects, MessageFormat treats single quotes as escapes and rejects bad
        // placeholders; with null objects the pattern is used verbatim.
        super((objects != null) ? MessageFormat.format(msgPattern, objects) : msgPattern, nested);
        helper = LanbevioException.getHelper(this, nested);
    }

    public LanbevioException.Helper getHelper() {
        return helper;
    }

    public void setProperty(String name, Object value) {
        helper.setProperty(name, value);
    }

    public void setProperty(Object value) {
        helper.setProperty(value);
    }
}
