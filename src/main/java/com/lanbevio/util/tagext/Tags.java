package com.lanbevio.util.tagext;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.el.ELException;

public final class Tags {

    private Tags() {
    }

    /** Sets each entry of the map as an attribute in the scope; a null map sets nothing. */
    public static void setAttributes(JspContext context, int scope, Map attributes) {
        if (attributes == null)
            return;
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            // Keys must be Strings; any other key throws ClassCastException.
            context.setAttribute((String) entry.getKey(), entry.getValue(), scope);
        }
    }

    /**
     * Resolves a variable, such as an implicit object, as an EL expression of that name would.
     * @return the value, or null if none is in scope.
     */
    @SuppressWarnings("deprecation")
    public static Object resolveVariable(JspContext context, String name) throws TagHandlerException {
        try {
            // Uses the page's own resolver, so implicit objects such as param are found too.
            return context.getVariableResolver().resolveVariable(name);
        } catch (ELException e) {
            throw new TagHandlerException("Unable to resolve " + name, e);
        }
    }

    /** Appends the label and value unless the value is null. */
    public static void append(StringBuffer buffer, String label, Object value) {
        if (value != null)
            buffer.append(label).append(value);
    }

    /** Appends each entry as " name=value"; a null map appends nothing. */
    public static void append(StringBuffer buffer, Map attributes) {
        if (attributes == null)
            return;
        for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            // Entries with null values are left out, because the three-argument append skips them.
            append(buffer, " " + entry.getKey() + "=", entry.getValue());
        }
    }

    /** Appends the label and value only when the value differs from its default. */
    public static void append(StringBuffer buffer, String label, boolean value, boolean defaultValue) {
        // With label " debug=", value true and default false, this appends " debug=true". Equal
        // values append nothing.
        if (value != defaultValue)
            buffer.append(label).append(value);
    }
}
