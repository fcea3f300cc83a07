/*
 * Adapts a servlet context, a servlet config or a filter config to one configuration type whose
 * typed getters read string init parameters and fall back to defaults. Each static getInstance
 * picks a private wrapper for its source. The context wrapper is cached as a context attribute, so
 * repeat calls with the same context return the same object, while servlet and filter configs get
 * a new wrapper on each call. Wrappers supply only the raw lookup, the parameter names and the
 * context.
 */
package com.lanbevio.servlet;

import com.lanbevio.util.CollectionUtils;
import com.lanbevio.util.LanbevioRuntimeException;
import com.lanbevio.util.StringUtils;

import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * <p>Adaption of a configuration object for objects interested in configuration parameters.
 * Objects may obtain application context objects indirectly via this mechanism rather than
 * a direct invocation of <code>ServletContexts</code>.
 *
 */
public abstract class ApplicationConfig implements ServletConfig {

    /**
     * Attribute name under which the shared context-backed wrapper is stored.
     */
    private static final String CONTEXT_ATTRIBUTE = "servlet.ApplicationConfig";

    /**
     * Returns the stored wrapper if one exists; otherwise it creates one and stores it so later
     * callers receive that same instance.
     */
    public static ApplicationConfig getInstance(ServletContext context) {
        ApplicationConfig config = (ApplicationConfig)context.getAttribute(CONTEXT_ATTRIBUTE);
        if (config==null) {
            config = new ServletContextWrapper(context);
            context.setAttribute(CONTEXT_ATTRIBUTE,config);
        } return config;
    }

    /**
     * Builds a new wrapper on every call; nothing is cached.
     */
    public static ApplicationConfig getInstance(ServletConfig config) {
        return new ServletConfigWrapper(config);
    }

    public static ApplicationConfig getInstance(FilterConfig config) {
        return new FilterConfigWrapper(config);
    }

    public abstract ServletContext getServletContext();

    public abstract String getInitParameter(String name);

    public abstract Enumeration getInitParameterNames();

    public final String getInitParameter(String name, String defaultValue) {
        String value = getInitParameter(name);
        return value!=null ? value : defaultValue;
    }

    /**
     * An absent parameter yields the default, but a present non-numeric value such as "12x" throws
     * instead of falling back.
     */
    public final int getInitParameter(String name, int defaultValue) throws LanbevioRuntimeException {
        String value = getInitParameter(name);
        try {
            return value!=null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new LanbevioRuntimeException(
                value+" is not a valid number for "+name+" parameter");
        }
    }

    /**
     * Maps the value to its index in options: with options {"low","high"} and value "high" the
     * result is 1. An absent value returns defaultValue unchecked, and an unmatched value throws.
     * Matching is case-sensitive.
     */
    public final int getInitParameter(String name, String[] options, int defaultValue)
        throws LanbevioRuntimeException {
        String value = getInitParameter(name);
        if (value==null) {
            return defaultValue;
        } else {
            for (int i=0;i!=options.length;i++) {
                if (value.equals(options[i])) {
                    return i;
                }
            }
        }
        throw new LanbevioRuntimeException(
            value+" is not a recognised option for "+name+" parameter");
    }

    /**
     * The default applies only when the parameter is absent; any present value is parsed by
     * StringUtils.booleanFromString.
     */
    public final boolean getInitParameter(String name, boolean defaultValue) {
        String value = getInitParameter(name);
        return value!=null ? StringUtils.booleanFromString(value) : defaultValue;
    }

    /**
     * No wrapper overrides this, so all three report the context's display name rather than a
     * servlet or filter name.
     */
    public String getServletName() {
        return getServletContext().getServletContextName();
    }

    public Iterator iterator() {
        return CollectionUtils.iterator(getInitParameterNames());
    }

    /**
     * Reads context-wide parameters.
     */
    private static class ServletContextWrapper extends ApplicationConfig {

        private final ServletContext context;

        public ServletContextWrapper(ServletContext context) {
            this.context=context;
        }

        public String getInitParameter(String name) {
            return context.getInitParameter(name);
        }

        public Enumeration getInitParameterNames() {
            return context.getInitParameterNames();
        }

        public ServletContext getServletContext() {
            return context;
        }
    }

    /**
     * Reads per-servlet parameters; the context comes from the servlet config.
     */
    private static class ServletConfigWrapper extends ApplicationConfig {

        private final ServletConfig config;

        public ServletConfigWrapper(ServletConfig config) {
            this.config=config;
        }

        public String getInitParameter(String name) {
            return config.getInitParameter(name);
        }

        public Enumeration getInitParameterNames() {
            return config.getInitParameterNames();
        }

        public ServletContext getServletContext() {
            return config.getServletContext();
        }
    }

    /**
     * Reads per-filter parameters; the context comes from the filter config.
     */
    private static class FilterConfigWrapper extends ApplicationConfig {

        private final FilterConfig config;

        public FilterConfigWrapper(FilterConfig config) {
            this.config=config;
        }

        public String getInitParameter(String name) {
            return config.getInitParameter(name);
        }

        public Enumeration getInitParameterNames() {
            return config.getInitParameterNames();
        }

        public ServletContext getServletContext() {
            return config.getServletContext();
        }
    }
}
