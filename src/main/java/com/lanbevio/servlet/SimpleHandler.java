package com.lanbevio.servlet;

import com.lanbevio.util.Assert;
import com.lanbevio.util.ImpossibleException;
import com.lanbevio.util.MethodLogger;
import com.lanbevio.util.ServiceLocator;
import com.lanbevio.util.Stateful;

import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * A base class for {@link Handler} implementations.
 * @see SimpleHandlerFactory
 */
public abstract class SimpleHandler implements Handler, Cloneable {

    /** The ServletContext. */
    private ServletContext _context;

    /** The {@link Logger} for this package. */
    private Logger _logger;

    /**
     * Creates a new instance, recording the {@link Logger} for its package.
     */
    public SimpleHandler() {
        // The logger is keyed on the runtime subclass's package, not on this class's package, so
        // subclasses log under their own package.
        _logger = Logger.getLogger(getClass().getPackage().getName());
    }

    /**
     * {@inheritDoc} Invokes {@link ApplicationConfig#getServletContext()} on <code>config</code>.
     */
    public void init(ApplicationConfig config) throws IllegalStateException {
        // Fails on a second init; init may run again only after dispose() clears the context.
        Assert.state(_context == null, "Handler has already been initialised");
        // The ServletContext is the only piece of config kept; later lookups all go through
        // getContext().
        _context = config.getServletContext();
    }

    /**
     * Does nothing.
     */
    protected final void init(ServletContext context) { }

    /**
     * {@inheritDoc} The default implementation returns <code>this</code> if the
     * concrete class does not implement {@link Stateful}; otherwise a shallow copy
     * is returned.
     */
    public Handler getInstance() {
        // if this handler is not stateful, just return the prototype instance...
        if (!(this instanceof Stateful)) return this;

        // ...otherwise create and return a clone
        try {
            // Object.clone gives a shallow copy, so a clone shares any mutable fields it holds
            // with the prototype, including the context.
            return (Handler) super.clone();
        }
        catch (CloneNotSupportedException canthappen) {
            // SimpleHandler implements Cloneable, so this branch cannot be reached.
            throw new ImpossibleException(canthappen);
        }
    }

    /**
     * {@inheritDoc} The default implementation returns {@link #getTarget(HandlerRequest,
     * String) getTarget(request, "view")}.
     */
    public Target handle(HandlerRequest request, HandlerResponse response)
        throws HandlerException, HandlerRuntimeException {
        // "view" is the same value as TargetFactory.VIEW_TARGET, the normal outcome name.
        return getTarget(request, "view");
    }

    /**
     * {@inheritDoc} The default implementation sets the ServletContext to
     * <code>null</code>; subclasses can override as required.
     */
    public void dispose() { _context = null; }

    /**
     * Returns the ServletContext for the web application.
     * @throws IllegalStateException if the handler has not been initialised.
     */
    protected final ServletContext getContext() throws IllegalStateException {
        // Also fails after dispose(), because dispose() resets the context to null.
        Assert.state(_context != null, "Cannot get context object for uninitialised handler");
        return _context;
    }

    /**
     * Returns the {@link Target} instance with the specified outcome, associated with the
     * current view mapping.
     * @throws UnknownTargetException if no such mapping is defined.
     */
    protected Target getTarget(HandlerRequest request, String outcome)
        throws UnknownTargetException {
        // The view id comes from the abstract getViewId, so each subclass decides which site map
        // entry is used.
        return TargetFactory.getInstance(getContext())
            .getTarget(request, getViewId(request), outcome);
    }

    /**
     * Returns the {@link Target} instance with the specified outcome, associated with the
     * current view mapping. An array of additional query string parameters must be supplied
     * in the form:
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * @param outcome defines which target instance to return.
     * @param parameters an array containing query string parameters to be appended
     * to the target defined by the site map.
     * @throws UnknownTargetException if no such outcome is defined.
     */
    protected Target getTarget(HandlerRequest request, String outcome, Object[] parameters)
        throws UnknownTargetException {
        // TargetFactory rejects a null parameters array in this overload; use the four-argument
        // form when parameters are optional.
        return TargetFactory.getInstance(getContext())
            .getTarget(request, getViewId(request), outcome, parameters);
    }

    /**
     * Returns the {@link Target} instance with the specified outcome, associated with the
     * current view mapping. If no such mapping exists, the specified default is returned.
     * An array of additional query string parameters can be supplied in the form:
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * @param outcome defines which target instance to return.
     * @param defaultTarget a default to return if no such outcome is defined.
     * @param parameters an optional array containing query string parameters to be appended
     * to the target defined by the site map, or the <code>defaultTarget</code> if no such
     * mapping exists.
     * @throws UnknownTargetException if no such outcome is defined and no default is supplied.
     */
    protected Target getTarget(HandlerRequest request, String outcome,
                               Target defaultTarget, Object[] parameters)
        throws UnknownTargetException {
        return TargetFactory.getInstance(getContext())
            .getTarget(request, getViewId(request), outcome, defaultTarget, parameters);
    }

    /**
     * Returns an identifier for the current view. Concrete subclasses must implement this
     * method according to their site map <code>classForURI</code> expression.
     * @param request the handler request.
     * @return a String used by a site map to determine the current view.
     */
    protected abstract String getViewId(HandlerRequest request);

    /**
     * Returns the servlet context's registered {@link ServiceLocator}.
     * @throws HandlerRuntimeException if no service locator is installed.
     * @throws IllegalStateException if the handler has not been initialised.
     * @see HandlerUtils#getServiceLocator(ServletContext)
     */
    protected ServiceLocator getServiceLocator()
        throws HandlerRuntimeException, IllegalStateException {
        // Requires init to have run first, because getContext() asserts that the context is set.
        return HandlerUtils.getServiceLocator(getContext());
    }

    /**
     * Returns the {@link Logger} for this handler's package.
     */
    protected final Logger getLogger() {
        return _logger;
    }

    /**
     * Returns a {@link MethodLogger} to be used for logging exceptions and entry/exit
     * profiling in the named method.
     * @param methodName identifies the method for logging purposes.
     * @see MethodLogger#getLogger(Logger, String, String)
     */
    protected final MethodLogger getLogger(String methodName) {
        return MethodLogger.getLogger(_logger, className(), methodName);
    }

    /** Returns this class name for logging purposes. */
    protected final String className() {
        return getClass().getName();
    }

}
