package com.lanbevio.servlet;

import com.lanbevio.util.Assert;
import com.lanbevio.util.ImpossibleException;
import com.lanbevio.util.MethodLogger;
import com.lanbevio.util.ServiceLocator;
import com.lanbevio.util.ServiceLocatorException;
import com.lanbevio.util.Stateful;

import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletContext;

/**
 * <p>Abstract base class for hander implementations.<p>
 *
 * <p>This class provides a number of services to help implement specific handlers. It does
 * not constrain the handling of the request.</p>
 *
 */
public abstract class AbstractHandler implements Handler, Cloneable, Stateful {

    /**
     * These fields are filled per request by init(request, response) and cleared in dispose.
     */
    private HandlerRequest _request = null;
    private HandlerResponse _response = null;
    private ServletContext _context = null;
    private Logger _logger = null;

    /**
     * Create new instance.
     */
    protected AbstractHandler() {
    }

    /**
     * Create new instance from existing parent.
     */
    protected AbstractHandler(AbstractHandler parent) {
        // The fields are shared by reference, so the child handles the same request and context as
        // its parent.
        _request = parent._request;
        _response = parent._response;
        _context = parent._context;
        _logger = parent._logger;
    }

    /**
     * Return URL of current request being handled, if known.
     * This is a method for use in logging.
     */
    static String getRequestURL(Handler handler) {
        if (handler instanceof AbstractHandler) {
            HandlerRequest request = ((AbstractHandler)handler)._request;
            if (request!=null) {
                // Only AbstractHandler subclasses expose a request; any other Handler yields null.
                return request.getTargetURI().toString();
            }
        }
        return null;
    }

    /**
     * Intialise handler with configuration data.
     * @param config configuration data from deployment descriptor.
     * @throws IllegalStateException if handler instance has already been initialised.
     */
    public void init(ApplicationConfig config) throws IllegalStateException {
        // The context doubles as the "already initialised" flag, so a second init fails until
        // dispose clears it.
        Assert.state(_context ==null,"Handler has already been initialised");
        _context = config.getServletContext();
    }

    /**
     * This overload is final and does nothing, so subclasses cannot hook servlet-context
     * initialisation through it; configuration goes through init(ApplicationConfig).
     */
    protected final void init(ServletContext servletContext) {
        // ignore
    }

    /**
     * Initialise handler with current request and response objects.
     * @param request current HTTP request.
     * @param response current HTTP response.
     * @throws IllegalStateException if the handler is not properly configured.
     */
    protected void init(HandlerRequest request, HandlerResponse response) throws IllegalStateException {
        Assert.object(request,"no request object for handler");
        Assert.object(response,"no response object for handler");
        // The context must have been set by init(ApplicationConfig) before any request is
        // accepted.
        Assert.state(_context !=null,"handler context has not been set");
        _request = request;
        _response = response;
    }

    /**
     * Return handler which can be used to process current request.
     * This implementation returns a shallow clone of the current handler.
     */
    public Handler getInstance() throws IllegalStateException {
        try {
            // The clone is shallow: it shares the context and logger with the prototype, and each
            // clone then gets its own request and response through init.
            return (AbstractHandler)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ImpossibleException(e);
        }
    }

    /**
     * Handle request.
     * @param request current HTTP request.
     * @param response object which may runtime configuration of how response is handled.
     * @return handler outcome indicating target to eventually process the request.
     * @throws HandlerException if the handler encounters an error condition.
     * @throws HandlerRuntimeException if the handler encounters an internal error that does
     * not necessarily reflect the state of the request.
     * @throws UnknownTargetException if no target instance can be obtained.
     * @throws IllegalStateException if handler is not properly configured.
     */
    public Target handle(HandlerRequest request, HandlerResponse response)
        throws HandlerException, HandlerRuntimeException, IllegalStateException {
        // Request and response are bound before handle() runs, so getRequest and getResponse are
        // usable inside it.
        init(request, response);
        return handle();
    }

    /**
     * @throws HandlerException if the handler encounters an error condition.
     * @throws HandlerRuntimeException if an runtime exception is thrown.
     */
    protected Target handle() throws HandlerException, HandlerRuntimeException {
        // The default outcome is "view", resolved against getViewId, which is null unless
        // overridden.
        return getTarget("view");
    }

    public void dispose() {
        _request=null;
        _response=null;
        // The logger is kept, so it survives dispose; a disposed handler still fails the init
        // checks until it is re-initialised.
        _context=null;
    }

    /**
     * Return request object being handled.
     */
    protected final HandlerRequest getRequest() throws IllegalStateException {
        Assert.state(_request!=null,"Cannot get request object for uninitialised handler");
        return _request;
    }

    /**
     * Return response object being handled.
     */
    protected final HandlerResponse getResponse() throws IllegalStateException {
        Assert.state(_response!=null,"Cannot get response object for uninitialised handler");
        return _response;
    }

    /**
     * Return application context for current servlet.
     */
    protected final ServletContext getContext() throws IllegalStateException {
        Assert.state(_context !=null,"Cannot get context object for uninitialised handler");
        return _context;
    }

    /**
     * Returns target instance with given outcome.
     */
    protected Target getTarget(String outcome) throws UnknownTargetException {
        // Fails through getContext or getRequest with IllegalStateException if the handler is
        // uninitialised.
        return TargetFactory.getInstance(getContext()).getTarget(getRequest(),getViewId(),outcome);
    }

    /**
     * Returns a target instance with given outcome, inserting parameters values.
     * @param outcome named outcome for view.
     * @param params array of parameters to substitute into the URI.
     */
    protected Target getTarget(String outcome, Object[] params) throws UnknownTargetException {
        return TargetFactory.
            getInstance(getContext()).
            getTarget(getRequest(),getViewId(),outcome,params);
    }

    /**
     * Returns a target instance with given outcome, inserting parameter values.
     * @param outcome named outcome for view.
     * @param defaultTarget instance to return if a real target cannot be determined.
     * @param params array of parameters to substitute into the URI.
     */
    protected Target getTarget(String outcome, Target defaultTarget, Object[] params)
        throws UnknownTargetException {
        return TargetFactory.
            getInstance(getContext()).
            getTarget(getRequest(),getViewId(),outcome,defaultTarget,params);
    }

    /**
     * Return logical ID of view.
     */
    protected String getViewId() {
        return null;
    }

    /**
     * Locate service locator for current servlet context.
     */
    protected final ServiceLocator getServiceLocator()
        throws HandlerRuntimeException, IllegalStateException {
        return HandlerUtils.getServiceLocator(getContext());
    }

    /**
     * Lookup object in local environment.
     * @throws HandlerRuntimeException if lookup fails.
     */
    protected final Object lookup(String localJndiName)
        throws HandlerRuntimeException, IllegalStateException {
        try {
            return getServiceLocator().getObject(localJndiName);
        } catch (ServiceLocatorException e) {
            throw new HandlerRuntimeException(this,"No local env entry for "+localJndiName,e);
        }
    }

    /**
     * <p>Lookup object in local environment with default.
     * Returns <code>defaultValue</code> if lookup fails.
     */
    protected final Object lookup(String localJndiName, Object defaultValue)
        throws HandlerRuntimeException, IllegalStateException {
        try {
            return getServiceLocator().getObject(localJndiName);
        } catch (ServiceLocatorException e) {
            // Any locator failure gives the default, including a missing entry.
            return defaultValue;
        }
    }

    /**
     * Lookup remote object in local environment.
     * @param localJndiName name of object.
     * @param remoteClass remote interface the object must implement.
     * @throws HandlerRuntimeException if lookup fails.
     */
    protected final Object lookupRemoteObject(String localJndiName, Class remoteClass)
        throws HandlerRuntimeException, IllegalStateException {
        try {
            return getServiceLocator().getRemoteObject(localJndiName,remoteClass);
        } catch (ServiceLocatorException e) {
            throw new HandlerRuntimeException(this,"No local env entry for "+localJndiName,e);
        }
    }

    /**
     * Lookup remote object from handle.
     * @param handle passivated handle to object.
     * @param remoteClass remote interface the object must implement.
     * @throws HandlerRuntimeException if lookup fails.
     */
    protected final Object lookupRemoteObject(Handle handle, Class remoteClass)
        throws HandlerRuntimeException, IllegalStateException {
        try {
            // Any failure, including a null handle, is wrapped as HandlerRuntimeException naming
            // the class and handle.
            return PortableRemoteObject.narrow(handle.getEJBObject(),remoteClass);
        } catch (Exception exception) {
            throw new HandlerRuntimeException(
                this,"Unable to instantiate "+remoteClass+" from handle "+handle,exception);
        }
    }

    /**
     * Create stateless session object.
     * @param localJndiName name of object.
     * @param homeClass home interface for object.
     * If the home implements EJBHome then the object is assumed to be remote,
     * otherwise it is assumed local.
     * @throws HandlerRuntimeException if lookup fails.
     */
    protected final Object createStatelessSessionBean(String localJndiName, Class homeClass)
        throws HandlerRuntimeException, IllegalStateException {
        try {
            // The home interface type chooses remote versus local creation: an EJBHome subclass
            // means remote, anything else means local.
            return EJBHome.class.isAssignableFrom(homeClass)
                ? getServiceLocator().createRemoteObject(localJndiName,homeClass)
                : getServiceLocator().createLocalObject(localJndiName, homeClass);
        } catch (ServiceLocatorException exception) {
            throw new HandlerRuntimeException(this,"Unable to create "+localJndiName, exception);
        }
    }

    /**
     * Utility method to remove EJB object if appropriate.
     */
    protected final boolean remove(EJBObject object) throws HandlerRuntimeException {
        return HandlerUtils.remove(object);
    }

    /**
     * Utility method to remove EJB local object if appropriate.
     */
    protected final boolean remove(EJBLocalObject object) {
        return HandlerUtils.remove(object);
    }

    /**
     * Return logger, deriving name from package of class.
     */
    protected Logger getLogger() {
        if (_logger==null) {
            // The logger is created lazily and named after the package, not the class, so handlers
            // in one package share it.
            _logger = Logger.getLogger(getClass().getPackage().getName());
        } return _logger;
    }

    /**
     * Return logger for given method with default level.
     */
    protected MethodLogger getLogger(String methodName) {
        return MethodLogger.getLogger(getLogger(),className(),methodName);
    }

    /**
     * Get name of implementing class.
     */
    protected final String className() {
        return getClass().getName();
    }
}
