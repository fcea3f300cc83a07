package com.lanbevio.util;

import java.lang.reflect.InvocationTargetException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Looks objects up in the component environment, <code>java:comp/env</code>, of the container's
 * JNDI, and creates session objects from their homes. Lookups are synchronized, so one instance
 * can be shared between threads.
 */
public class ServiceLocator {

    /**
     * Prefixed to every name, so "jdbc/db" is looked up as "java:comp/env/jdbc/db".
     */
    private static final String ENVIRONMENT = "java:comp/env/";

    private static ServiceLocator shared;

    private final Context context;

    private ServiceLocator() throws ServiceLocatorException {
        try {
            context = new InitialContext();
        } catch (NamingException e) {
            throw new ServiceLocatorException("Unable to create initial context", e);
        }
    }

    /**
     * Returns the shared instance, created on first use, when <code>shared</code> is true, else a
     * new instance.
     */
    public static synchronized ServiceLocator getSynchronizedInstance(boolean shared)
        throws ServiceLocatorException {
        // Each unshared instance gets its own InitialContext. The shared one is created once,
        // under this method's class lock.
        if (!shared)
            return new ServiceLocator();
        if (ServiceLocator.shared == null)
            ServiceLocator.shared = new ServiceLocator();
        return ServiceLocator.shared;
    }

    /** Looks up an object of the local environment. */
    public Object getObject(String localJndiName) throws ServiceLocatorException {
        try {
            // A JNDI Context is not guaranteed to be safe for concurrent use, so lookups on one
            // instance are serialised.
            synchronized (context) {
                return context.lookup(ENVIRONMENT + localJndiName);
            }
        } catch (NamingException e) {
            throw new ServiceLocatorException("Unable to look up " + localJndiName, e);
        }
    }

    /** Looks up a remote object and narrows it to the remote interface. */
    public Object getRemoteObject(String localJndiName, Class remoteClass) throws ServiceLocatorException {
        Object object = getObject(localJndiName);
        try {
            // Remote homes must be narrowed rather than cast. A reference of the wrong type ends
            // as a ClassCastException.
            return PortableRemoteObject.narrow(object, remoteClass);
        } catch (ClassCastException e) {
            throw new ServiceLocatorException(localJndiName + " is not a " + remoteClass.getName(), e);
        }
    }

    /** Creates a session object from the remote home found under the name. */
    public Object createRemoteObject(String localJndiName, Class homeClass) throws ServiceLocatorException {
        return create(localJndiName, homeClass, getRemoteObject(localJndiName, homeClass));
    }

    /** Creates a session object from the local home found under the name. */
    public Object createLocalObject(String localJndiName, Class homeClass) throws ServiceLocatorException {
        return create(localJndiName, homeClass, getObject(localJndiName));
    }

    /** Calls the home's no-argument create method. */
    private Object create(String localJndiName, Class homeClass, Object home) throws ServiceLocatorException {
        try {
            // The cast throws ClassCastException when the object is not of homeClass. That case,
            // and a home without a no-argument create, are reported below.
            return homeClass.getMethod("create").invoke(homeClass.cast(home));
        } catch (InvocationTargetException e) {
            // Reports the exception thrown by create itself, not the reflective wrapper around it.
            throw new ServiceLocatorException("Unable to create " + localJndiName, e.getCause());
        } catch (Exception e) {
            throw new ServiceLocatorException("Unable to create " + localJndiName, e);
        }
    }
}
