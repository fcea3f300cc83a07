package com.lanbevio.servlet;

import javax.servlet.http.HttpSession;

/**
 * This exception can be thrown if a session scope object is not available.
 *
**/
public class InvalidSessionException extends HandlerRuntimeException {

    /**
     * Calls session.getId(), so the session must not be null.
     */
    public InvalidSessionException(HttpSession session, String msgPattern,String attribute) {
        this((Handler)null,msgPattern,attribute);
        setProperty("java.lang.String.sessionId",session.getId());
    }

    public InvalidSessionException(Handler handler, String msgPattern, String attribute) {
        // The prefix is fixed and the caller's pattern follows it.
        super(handler,"The servlet session is invalid or has timed out; "+msgPattern);
        setProperty("java.lang.String.attribute",attribute);
    }
}
