package com.lanbevio.util;

/**
 * Checks of arguments and state that throw unchecked exceptions when they fail.
 */
public final class Assert {

    private Assert() {
    }

    /** @throws IllegalArgumentException if the condition is false. */
    public static void argument(boolean condition, String message) throws IllegalArgumentException {
        if (!condition)
            throw new IllegalArgumentException(message);
    }

    /** @throws IllegalStateException if the condition is false. */
    public static void state(boolean condition, String message) throws IllegalStateException {
        if (!condition)
            throw new IllegalStateException(message);
    }

    /** @throws NullPointerException if the object is null. */
    public static void object(Object object, String name) throws NullPointerException {
        // A null object raises NullPointerException here, unlike assertNotNull, which raises
        // IllegalStateException; the name becomes the message.
        if (object == null)
            throw new NullPointerException(name);
    }

    /** @throws IllegalStateException if the condition is true. */
    public static void assertFalse(boolean condition, String message) throws IllegalStateException {
        if (condition)
            throw new IllegalStateException(message);
    }

    /** @throws IllegalStateException if the object is null. */
    public static void assertNotNull(Object object) throws IllegalStateException {
        // Passes a null message, so the exception carries none.
        assertNotNull(object, null);
    }

    /** @throws IllegalStateException if the object is null. */
    public static void assertNotNull(Object object, String message) throws IllegalStateException {
        if (object == null)
            throw new IllegalStateException(message);
    }

    /** Returns the exception for the caller to throw where control should never reach. */
    public static IllegalStateException fail(String message) {
        // Returned rather than thrown, so the caller writes throw Assert.fail(...) and the
        // compiler sees the branch end.
        return new IllegalStateException(message);
    }

    /** Returns the exception for the caller to throw for an unsupported operation. */
    public static UnsupportedOperationException unsupported(String message) {
        // Returned for the same reason as fail: the call site throws it.
        return new UnsupportedOperationException(message);
    }
}
