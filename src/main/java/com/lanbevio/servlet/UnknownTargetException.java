package com.lanbevio.servlet;

import java.util.logging.Level;

import javax.servlet.ServletRequest;

/**
 * Thrown if a specified <em>view</em> and <em>outcome</em> pair is not defined in the
 * site map configuration.
 */
public class UnknownTargetException extends HandlerRuntimeException {

    /** Constructs a new instance with the specified handler and outcome identifier. */
    public UnknownTargetException(Handler handler, ServletRequest request,
                                  String viewId, String outcome) {
        super(handler,
              "''{1}'' target is undefined for {0} view",
              null, new Object[] { viewId, outcome });
        // The property key has the form "view.outcome.target", for example "search.error.target".
        setProperty(viewId + '.' + outcome + ".target");
        // A missing target is reported at WARNING level.
        setProperty(Level.WARNING);
    }

    /** Constructs a new instance with the specified outcome identifier. */
    public UnknownTargetException(ServletRequest request, String viewId, String outcome) {
        // No handler is known at this point, so null is passed.
        this(null, request, viewId, outcome);
    }

}
