package com.lanbevio.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs failures of a source object's method under the source's class name.
 */
public final class ISISLogger {

    private static final ISISLogger INSTANCE = new ISISLogger();

    private ISISLogger() {
    }

    public static ISISLogger getLogger() {
        return INSTANCE;
    }

    /**
     * Logs the failure at WARNING, with its category and code.
     */
    public void logIt(Object source, String method, int category, int code, Throwable failure) {
        // A null source throws here; the runtime class names the logger, so subclasses log under
        // their own names.
        String className = source.getClass().getName();
        Logger.getLogger(className).logp(Level.WARNING, className, method,
            "Failure " + category + "/" + code, failure);
    }
}
