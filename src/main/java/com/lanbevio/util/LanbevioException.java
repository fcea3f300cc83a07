package com.lanbevio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checked exception carrying named properties. A property is keyed by a type name, optionally with
 * a suffix; a value set without a name is keyed by the name of its class, so a log level is found
 * under <code>java.util.logging.Level</code>. Setting a key again replaces its value.
 */
public class LanbevioException extends Exception implements ExceptionWrapper {

    private final Helper helper;

    public LanbevioException(String message, Throwable cause) {
        super(message, cause);
        // Each exception gets its own empty holder; the properties of the cause are not carried
        // over.
        helper = getHelper(this, cause);
    }

    public Helper getHelper() {
        return helper;
    }

    /**
     * Returns a new property holder for an exception.
     * @param self the exception the properties belong to.
     * @param cause its cause, which may be null; its properties are not copied.
     */
    public static Helper getHelper(Throwable self, Throwable cause) {
        // Always a new, empty holder.
        return new Helper();
    }

    /**
     * Returns the named property of an exception, or the default if the exception carries no
     * properties or none of that name.
     */
    public static Object getProperty(Throwable exception, String name, Object defaultValue) {
        // Only ExceptionWrapper instances carry properties; any other Throwable, or null, yields
        // the default.
        Object value = (exception instanceof ExceptionWrapper)
            ? ((ExceptionWrapper) exception).getHelper().getProperty(name)
            : null;
        // A property stored with a null value cannot be told apart from a missing one.
        return (value != null) ? value : defaultValue;
    }

    /** Returns the property keyed by the type's name, or the default. */
    public static Object getProperty(Throwable exception, Class type, Object defaultValue) {
        return getProperty(exception, type.getName(), defaultValue);
    }

    /**
     * Holds the properties of one exception.
     */
    public static class Helper implements Serializable {

        /**
         * LinkedHashMap keeps insertion order, so properties print in the order first set;
         * replacing a key keeps its position.
         */
        private final Map properties = new LinkedHashMap();

        @SuppressWarnings("unchecked")
        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        public void setProperty(Object value) {
            // Keyed by the runtime class, so a subclass value is not found under its parent's
            // name; a null value throws NullPointerException.
            setProperty(value.getClass().getName(), value);
        }

        /** Sets each non-null value under the name of its class. */
        public void setProperties(Object[] values) {
            for (int i = 0; i < values.length; i++) {
                // Two values of the same class share a key, and the later one wins.
                if (values[i] != null)
                    setProperty(values[i]);
            }
        }

        public boolean hasProperties() {
            return !properties.isEmpty();
        }

        public Object getProperty(String name) {
            return properties.get(name);
        }

        public Object getProperty(Class type) {
            return getProperty(type.getName());
        }

        public Map getProperties() {
            // A read-only view: later setProperty calls show through it.
            return Collections.unmodifiableMap(properties);
        }

        /** Prints one line a property. */
        public void printProperties(PrintWriter writer) {
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                writer.println("\t" + entry.getKey() + ": " + entry.getValue());
            }
        }

        /** Returns the class name and message of the exception, without calling its toString. */
        public String toString(Throwable exception) {
            String message = exception.getLocalizedMessage();
            String name = exception.getClass().getName();
            return (message != null) ? name + ": " + message : name;
        }

        /**
         * Prints the trace through the exception's PrintWriter form, which its PrintStream forms
         * may delegate to this method.
         */
        public static void printStackTrace(Throwable exception, PrintStream stream) {
            // Flushed but not closed, so the caller's stream stays open.
            PrintWriter writer = new PrintWriter(stream);
            exception.printStackTrace(writer);
            writer.flush();
        }
    }
}
