package com.lanbevio.util.tagext;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of classic tag handlers: the body is included when {@link #evaluateBody()} says so.
 */
public abstract class AbstractTagHandler extends BodyTagSupport {

    public PageContext getTagContext() {
        return pageContext;
    }

    public int doStartTag() throws JspException {
        // Subclasses override doTag or evaluateBody rather than doStartTag.
        return doTag();
    }

    /** Returns EVAL_BODY_INCLUDE when the body is to be evaluated, else SKIP_BODY. */
    public int doTag() throws JspException {
        return evaluateBody() ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }

    protected boolean evaluateBody() throws JspException {
        // By default the body is always included.
        return true;
    }

    /** Writes the text to the page. */
    public void write(String text) throws JspException {
        try {
            // The IOException is wrapped with the tag name, since this method may throw only
            // JspException.
            pageContext.getOut().write(text);
        } catch (IOException e) {
            throw new TagHandlerException("Unable to write " + getTagName(), e);
        }
    }

    protected Logger getLogger() {
        // Looked up on each call; Logger.getLogger returns the same logger for the same name.
        return Logger.getLogger(className());
    }

    protected String className() {
        return getClass().getName();
    }

    /** Returns the name of the tag as a page uses it, such as "p:message". */
    protected abstract String getTagName();

    public String toString() {
        return getTagName();
    }
}
