package com.lanbevio.util;

import java.util.logging.Logger;

/**
 * Loggers named after the class of an object, or after a class itself.
 */
public final class Loggers {

    private Loggers() {
    }

    public static Logger getLogger(Object source) {
        return Logger.getLogger(className(source));
    }

    public static MethodLogger getMethodLogger(Object source, String methodName) {
        return MethodLogger.getLogger(getLogger(source), className(source), methodName);
    }

    private static String className(Object source) {
        // A Class is named for itself, so getLogger(Foo.class) and getLogger(aFoo) share one
        // logger.
        return (source instanceof Class) ? ((Class) source).getName() : source.getClass().getName();
    }
}
