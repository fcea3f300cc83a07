package com.lanbevio.util.ejb;

import com.lanbevio.util.ServiceLocator;

import java.util.logging.Logger;

/**
 * Base of objects that hand work on to services found through a {@link ServiceLocator}. The
 * logger and class name can be used from the constructor on.
 */
public abstract class BusinessDelegate {

    /**
     * Initialised before any subclass constructor body runs, and named after the runtime subclass.
     */
    private final Logger logger = Logger.getLogger(getClass().getName());
    private ServiceLocator serviceLocator;

    protected Logger getLogger() {
        return logger;
    }

    protected String className() {
        return getClass().getName();
    }

    protected ServiceLocator getServiceLocator() {
        // Null until setServiceLocator is called.
        return serviceLocator;
    }

    public void setServiceLocator(ServiceLocator serviceLocator) {
        this.serviceLocator = serviceLocator;
    }
}
