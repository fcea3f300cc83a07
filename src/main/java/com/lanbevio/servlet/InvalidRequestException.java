/*
 * Signals an invalid request value, with its message prefixed by a fixed phrase. Both constructors
 * pass a null handler to the superclass and then call initProperties.
 */
package com.lanbevio.servlet;

import com.lanbevio.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Indicates that a request value (attribute, parameter, etc) is not valid.
 *
**/
public class InvalidRequestException extends HandlerRuntimeException {

    public InvalidRequestException(ServletRequest request, String msgPattern, String name) {
        super(null,"The servlet request is invalid; "+msgPattern);
        setProperty("java.lang.String.name",name);
        initProperties(request);
    }

    public InvalidRequestException(ServletRequest request, String msgPattern, Throwable nested) {
        super(null,"The servlet request is invalid; "+msgPattern,nested);
        initProperties(request);
    }

    /**
     * Runs after the superclass constructor has set SEVERE, so this INFO level is applied after
     * it. The URL is recorded only for HTTP requests.
     */
    private void initProperties(ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            setProperty("java.net.URL",((HttpServletRequest)request).getRequestURL());
        }
        setProperty(Level.INFO);
    }
}
