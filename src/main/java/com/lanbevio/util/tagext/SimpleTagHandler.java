package com.lanbevio.util.tagext;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.SimpleTagSupport;

/**
 * Base of simple tag handlers, which by default write their body.
 */
public abstract class SimpleTagHandler extends SimpleTagSupport {

    public JspContext getTagContext() {
        return getJspContext();
    }

    /** Returns the body, or null if the tag has none. */
    public JspFragment getTagBody() {
        return getJspBody();
    }

    public void doTag() throws JspException, IOException {
        // Subclasses that override doTag decide whether writeTagBody is called.
        writeTagBody();
    }

    /** Writes the body, if any, to the page. */
    public void writeTagBody() throws JspException, IOException {
        if (getJspBody() != null)
            getJspBody().invoke(null);
    }

    public void write(String text) throws IOException {
        getJspContext().getOut().write(text);
    }

    protected Logger getLogger() {
        // Logger.getLogger returns the same logger for the same name, so looking it up on each
        // call creates no new logger.
        return Logger.getLogger(className());
    }

    protected String className() {
        return getClass().getName();
    }

    /** Returns the name of the tag as a page uses it, such as "p:body". */
    protected abstract String getTagName();

    public String toString() {
        return getTagName();
    }
}
