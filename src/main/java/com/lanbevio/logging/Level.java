package com.lanbevio.logging;

/**
 * Log levels used by the framework. The constants are inherited, so <code>Level.SEVERE</code>,
 * <code>Level.INFO</code>, <code>Level.FINE</code> and <code>Level.FINER</code> are the JDK's own
 * {@link java.util.logging.Level} instances and are keyed as such in exception properties.
 */
public class Level extends java.util.logging.Level {

    /**
     * Protected, so only subclasses can add levels; the JDK constants are shared by inheritance.
     */
    protected Level(String name, int value) {
        super(name, value);
    }
}
