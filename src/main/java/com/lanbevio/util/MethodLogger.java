/*
 * Binds a java.util.logging Logger to a fixed source class and method name. Every message then
 * goes through logp with that pair, rather than a pair the logger would infer from the call stack.
 * Instances come only from the static getLogger, and all three fields are fixed at construction.
 */
package com.lanbevio.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger bound to one source class and method, as {@link Logger#logp} takes them.
 */
public class MethodLogger {

    private final Logger logger;
    private final String className;
    private final String methodName;

    private MethodLogger(Logger logger, String className, String methodName) {
        this.logger = logger;
        this.className = className;
        this.methodName = methodName;
    }

    public static MethodLogger getLogger(Logger logger, String className, String methodName) {
        return new MethodLogger(logger, className, methodName);
    }

    public void finer(String message) {
        logger.logp(Level.FINER, className, methodName, message);
    }

    /**
     * The params fill the message's {0}-style placeholders when a formatter renders the record,
     * while the overload below attaches a Throwable instead.
     */
    public void log(Level level, String message, Object[] params) {
        logger.logp(level, className, methodName, message, params);
    }

    public void log(Level level, String message, Throwable thrown) {
        logger.logp(level, className, methodName, message, thrown);
    }
}
