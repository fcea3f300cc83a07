package com.lanbevio.util.tagext;

import com.lanbevio.util.ExceptionWrapper;
import com.lanbevio.util.LanbevioException;

import javax.servlet.jsp.JspTagException;

/**
 * A tag failure carrying named properties, such as the tag and the resource involved.
 */
public class TagHandlerException extends JspTagException implements ExceptionWrapper {

    private final LanbevioException.Helper helper;

    public TagHandlerException(String message, Throwable cause) {
        super(message, cause);
        // The helper is bound to this exception once super has set the message and cause.
        helper = LanbevioException.getHelper(this, cause);
    }

    /**
     * Wraps an exception, with the values as properties; an existing TagHandlerException is
     * returned as is.
     */
    public static TagHandlerException convert(Throwable exception, String message, Object[] values) {
        if (exception instanceof TagHandlerException)
            return (TagHandlerException) exception;
        TagHandlerException converted = new TagHandlerException(message, exception);
        // The values are set only on the newly built wrapper.
        converted.helper.setProperties(values);
        return converted;
    }

    public LanbevioException.Helper getHelper() {
        return helper;
    }

    public void setProperty(Object value) {
        helper.setProperty(value);
    }

    public String toString() {
        // The text comes from the helper rather than from JspTagException.
        return helper.toString(this);
    }
}
