package com.lanbevio.servlet;

import java.util.logging.Level;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * This exception can be thrown if a message was being sent to the wrong servlet,
 * or, in background / workflow applications where the servlet is a container
 * for job running, scheduling and so on, the servlet is not initialized properly
 * for performing a required operation.
 *
**/
public class InvalidContextException extends HandlerRuntimeException {

    /**
     * Calls context.getServletContextName(), so the context must not be null.
     */
    public InvalidContextException(ServletContext context, String msgPattern,String attribute) {
        this((Handler)null,msgPattern,attribute);
        setProperty("java.lang.String.servletContextName",context.getServletContextName());
    }

    public InvalidContextException(ServletContext context, ServletRequest request, String msgPattern,String attribute) {
        this(context,msgPattern,attribute);
        if (request instanceof HttpServletRequest) {
            setProperty("java.net.URL",((HttpServletRequest)request).getRequestURL());
        }
    }

    public InvalidContextException(FacesContext context, String msgPattern,String attribute) {
        // The Faces external context is cast to the servlet types, so this works only in a servlet
        // container.
        this((ServletContext)context.getExternalContext().getContext(),
            (ServletRequest)context.getExternalContext().getRequest(),msgPattern,attribute);
    }

    public InvalidContextException(Handler handler, String msgPattern, String attribute) {
        super(handler,"The servlet context is invalid; "+msgPattern);
        setProperty("java.lang.String.attribute",attribute);
        // Lowers the level from SEVERE, which the superclass constructor set, to INFO.
        setProperty(Level.INFO);
        // The superclass constructor already set this URL from the handler.
        String url = AbstractHandler.getRequestURL(handler);
        if (url != null) {
            setProperty("java.net.URL",url);
        }
    }
}
