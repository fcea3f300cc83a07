package com.lanbevio.servlet;

import com.lanbevio.util.Loggers;
import com.lanbevio.util.ServiceLocator;
import com.lanbevio.util.ServiceLocatorException;
import com.lanbevio.util.StringUtils;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.RemoveException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Collection of utility methods to use with Handler implementations.
 *
**/
public final class HandlerUtils {

    private static final String CLASS = HandlerUtils.class.getName();

    /** Logger for the package. */
    static final Logger logger = Loggers.getLogger(HandlerUtils.class);

    private static final String SERVICE_LOCATOR = "com.lanbevio.util.ServiceLocator";

    private static final String HANDLER_PARAMETERS = "HandlerUtils.handlerParameters";

    // Do not allow instances of this class to be created
    private HandlerUtils() {
    }

    /**
     * Returns the {@link ServiceLocator} instance associated with this servlet
     * context.  If one is not already created, a new instance will be obtained (ie, the ServiceLocator
     * used is a shared instance) and stored in the context.
     *
     * @param context the ServletContext.
     * @return the <code>ServiceLocator</code> instance.
     * @throws HandlerRuntimeException if the ServiceLocator is unavailable.
    **/
    public static ServiceLocator getServiceLocator(ServletContext context) throws HandlerRuntimeException {
        // The locator is cached in the context, so every handler of one webapp shares the same
        // instance. Two threads that both find the attribute missing may each store a locator; the
        // later one wins.
        ServiceLocator serviceLocator = (ServiceLocator)context.getAttribute(SERVICE_LOCATOR);
        if (serviceLocator == null) {
            try {
                serviceLocator = ServiceLocator.getSynchronizedInstance(true);
                context.setAttribute(SERVICE_LOCATOR, serviceLocator);
                logger.logp(
                    Level.INFO,HandlerUtils.class.getName(),"getServiceLocator",
                    "Created ServiceLocator for {0} webapp",context.getServletContextName());
            } catch (ServiceLocatorException se) {
                logger.throwing(HandlerUtils.class.getName(),"getServiceLocator",se);
                // The context name fills the {0} in the message pattern.
                throw new HandlerRuntimeException("Unable to create ServiceLocator for {0}",se,
                    new Object[] {context.getServletContextName()});
            }
        }
        return serviceLocator;
    }

    /**
     * Returns the path element at the specified offset.  For example, if the
     * request's handlerPath is "foo/bar", and <code>pos</code> is "1", the
     * return value will be "bar".
     * <p>
     *
     * @param path a '/' delimited string.
     * @param pathElement the 0-based requested path offset.
     * @return the element, or null if the index is not in range.
    **/
    public static String getPathElement(String path, int pathElement) {
        // With path "foo/bar", element 0 is "foo", element 1 is "bar", and element 2 is out of
        // range and gives null.
        return StringUtils.getElement(path,pathElement,'/');
    }

    /**
     * Convenience method for removing EJBObjects.  If something cannot be removed,
     * there is no point in aborting, hence we just log the failure at FINE level.
     * <p>
     * NB You cannot call remove() on handles, only on the original EJBObject.
     *
     * @param obj this param can be null, in which case only the simple return value
     * 			  can be examined.
     * @return true if the object was removed (or was null, and is therefore ok)
     * @throws HandlerRuntimeException if there was some other error.
    **/
    public static boolean remove(EJBObject obj) throws HandlerRuntimeException {
        // A null object counts as removed and returns true.
        try {
            if (obj != null) {
                obj.remove();
            }
            return true;
        } catch (RemoveException e) {
            // A failed remove is not treated as an error: it is logged at FINE and the method
            // returns false.
            logger.logp(Level.FINE,CLASS,"remove","Unable to remove {0}",obj);
        } catch (RemoteException e) {
            // A remote failure differs from a refused remove and is rethrown unchecked.
            throw new HandlerRuntimeException("Failed while removing " + obj,e);
        }
        return false;
    }

    /**
     * Convenience method for removing EJBLocalObject.
     * See also {@link #remove(EJBObject)}.
     *
     * @param obj
    **/
    public static boolean remove(EJBLocalObject obj) {
        // Same contract as the EJBObject version, without the remote failure case.
        try {
            if (obj != null) {
                obj.remove();
            }
            return true;
        } catch (RemoveException e) {
            logger.logp(Level.FINE,CLASS,"remove","Unable to remove {0}",obj);
        }
        return false;
    }

    /**
     * Adds a map of parameters to a request.
     *
     * @param request
     * @param parameters
    **/
    public static void addHandlerParameters(HttpServletRequest request,Map parameters) {
        // Replaces any map stored earlier on the same request.
        request.setAttribute(HANDLER_PARAMETERS,parameters);
    }

    /**
     * Returns a map of request parameters set by the Handlers.
     * This will be null if none had been set.
     *
     * @param request
     * @return
    **/
    public static Map getHandlerParameters(HttpServletRequest request) {
        // Returns null when no handler has stored a map on this request.
        return (Map)request.getAttribute(HANDLER_PARAMETERS);
    }
}
