/*
 * Servlet exception that carries named properties alongside its message and cause, all held in a
 * LanbevioException.Helper created for each instance. The full constructor records the request
 * URL, the handler class name and an optional error Target as properties. The property, error-page
 * and printing methods delegate to that helper. convert and getErrorTarget let callers reuse an
 * existing HandlerException or read the error Target from any throwable.
 */
package com.lanbevio.servlet;

import com.lanbevio.util.ExceptionWrapper;
import com.lanbevio.util.LanbevioException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;

public class HandlerException
    extends ServletException
    implements ExceptionWrapper
{
    private final LanbevioException.Helper   helper;
    
    public static final String REQUEST_URL   = "java.net.URL";
    public static final String HANDLER_NAME  = "com.lanbevio.servlet.Handler";
    public static final String ERROR_TARGET  = "com.lanbevio.servlet.Target";

    public HandlerException(String message)
    {
        this(null, message, null, null);
    }

    public HandlerException(String message, Throwable cause)
    {
        this(null, message, null, cause);
    }

    public HandlerException(Handler handler, String message)
    {
        this(handler, message, null, null);
    }

    public HandlerException(Handler handler, String message, Throwable cause)
    {
        this(handler, message, null, cause);
    }

    public HandlerException(Handler handler, String message, Target errorPage)
    {
        this(handler, message, errorPage, null);
    }

    public HandlerException(Handler handler, String message, Target errorPage, Throwable cause)
    {
        super(message, cause);

        // The helper must exist before the setProperty calls below, since every property method
        // delegates to it.
        helper = LanbevioException.getHelper(this, cause);

        // add values from arguments
        String  url             = AbstractHandler.getRequestURL(handler);

        // Each property is set only when its source is non-null, so absent values leave no entry;
        // the URL lookup is called even with a null handler, and a null result adds nothing.
        if(url != null)
            setProperty(REQUEST_URL, url);
        if(handler != null)
            setProperty(HANDLER_NAME, handler.getClass().getName());
        if(errorPage != null)
            setProperty(ERROR_TARGET, errorPage);
    }

    public static HandlerException convert(Throwable nestedException, Handler handler, String message)
    {
        // An existing HandlerException is returned as it is, keeping its properties, instead of
        // being wrapped a second time.
        if(nestedException instanceof HandlerException)
            return (HandlerException) nestedException;
        else
            return new HandlerException(handler, message, nestedException);
    }

    public static Target getErrorTarget(Throwable exception, Target defaultTarget)
    {
        // Reads ERROR_TARGET through LanbevioException.getProperty, passing defaultTarget as the
        // fallback value.
        return (Target) LanbevioException.getProperty(exception,
                                                      ERROR_TARGET,
                                                      defaultTarget);
    }

    public Target getErrorPage()
    {
        return (Target) getProperty(ERROR_TARGET);
    }

    public void setErrorPage(Target target)
    {
        setProperty(ERROR_TARGET, target);
    }

    public LanbevioException.Helper getHelper()
    {
        return helper;
    }

    public void setProperty(String name, Object value)
    {
        helper.setProperty(name, value);
    }

    public void setProperty(Object value)
    {
        helper.setProperty(value);
    }

    public void setProperties(Object[] values)
    {
        helper.setProperties(values);
    }

    public boolean hasProperties()
    {
        return helper.hasProperties();
    }

    public Object getProperty(String name)
    {
        return helper.getProperty(name);
    }

    public Object getProperty(Class type)
    {
        return helper.getProperty(type);
    }

    public Map getProperties()
    {
        return helper.getProperties();
    }

    public final void printStackTrace()
    {
        LanbevioException.Helper.printStackTrace(this, System.err);
    }

    public final void printStackTrace(PrintStream stream)
    {
        LanbevioException.Helper.printStackTrace(this, stream);
    }

    /**
     * Unlike the two final overloads, which hand the whole trace to the helper, this prints the
     * normal trace and then appends the helper's properties.
     */
    public void printStackTrace(PrintWriter writer)
    {
        super.printStackTrace(writer);
        helper.printProperties(writer);
    }

    public String toString()
    {
            return helper.toString(this);
    }
}
