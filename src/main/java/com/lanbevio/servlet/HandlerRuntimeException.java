/*
 * Builds runtime exceptions tagged with handler context. Every constructor funnels into the
 * four-argument one, which passes the message pattern, cause and arguments to the superclass and
 * sets the level to SEVERE. It then records the URL from AbstractHandler.getRequestURL when that
 * is not null, and the handler's class name. The protected constructors pass a null handler.
 */
package com.lanbevio.servlet;

import com.lanbevio.logging.Level;
import com.lanbevio.util.LanbevioRuntimeException;

/**
 *
 * @see Level
 * @see com.lanbevio.util.LanbevioRuntimeException
 *
**/
public class HandlerRuntimeException extends LanbevioRuntimeException {

    public HandlerRuntimeException(Handler handler, String msgPattern) {
        this(handler,msgPattern,null,null);
    }

    public HandlerRuntimeException(Handler handler, String msgPattern, Throwable nested) {
        this(handler,msgPattern,nested,null);
    }

    public HandlerRuntimeException(Handler handler, String msgPattern, Throwable nested, Object[] objects) {
        super(msgPattern,nested,objects);
        // Since properties are explicitly set, we must set the level to what we want it to be.
        setProperty(Level.SEVERE);
        // Add handler-specific properties
        String url = AbstractHandler.getRequestURL(handler);
        if (url != null) {
            setProperty("java.net.URL",url);
        }
        // Only a non-null handler adds its class name, so exceptions built through the protected
        // constructors never carry this property.
        if (handler != null) {
            setProperty("com.lanbevio.servlet.Handler",handler.getClass().getName());
        }
    }

    /**
     * Use when there's no servlet request available.
     *
     * @param msgPattern
    **/
    protected HandlerRuntimeException(String msgPattern) {
        this(null,msgPattern,null,null);
    }

    protected HandlerRuntimeException(String msgPattern, Throwable nested) {
        this(null,msgPattern,nested,null);
    }

    protected HandlerRuntimeException(String msgPattern, Throwable nested, Object[] objects) {
        this(null,msgPattern,nested,objects);
    }

    /**
     * Runtime exceptions are returned unchanged and keep their own type and properties. Checked
     * ones are wrapped with e as the cause, so callers can throw the result without declaring it.
     */
    public static RuntimeException convert(Exception e, Handler handler, String msgPattern) {
        if (e instanceof RuntimeException) {
            return ((RuntimeException) e);
        } else {
            return new HandlerRuntimeException(handler,msgPattern,e);
        }
    }

    /**
     * Stores the error page as a property keyed by the Target class name.
     */
    public void setErrorPage(Target errorPage) {
        setProperty("com.lanbevio.servlet.Target",errorPage);
    }
}
