package com.lanbevio.util.tagext;

import java.util.Arrays;

import javax.servlet.jsp.PageContext;

/**
 * The scopes of JSP attributes, as the {@link PageContext} scope values.
 */
public final class Scope {

    public static final int PAGE = PageContext.PAGE_SCOPE;

    /** In the order of their PageContext values, from PAGE_SCOPE up. */
    private static final String[] NAMES = { "page", "request", "session", "application" };

    private Scope() {
    }

    /** Returns the names that a scope attribute may take. */
    public static String[] names() {
        // Returns a copy, so callers cannot reorder the table that forName depends on.
        return NAMES.clone();
    }

    /** Returns the scope of the name, or PAGE for null. */
    public static int forName(String name) {
        // The index is added to PAGE_SCOPE, so "request" gives PAGE + 1, which is REQUEST_SCOPE.
        return (name != null) ? PAGE + Arrays.asList(NAMES).indexOf(name) : PAGE;
    }
}
