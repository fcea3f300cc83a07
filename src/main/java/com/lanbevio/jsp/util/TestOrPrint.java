package com.lanbevio.jsp.util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>Test for non-empty body content and print conditional content or value.
 *
 */
public abstract class TestOrPrint extends BodyTagSupport {

    private Object value;

    public int doStartTag() throws JspException {
        // A pooled instance still holds the body of its last use until the container sets a new one.
        bodyContent = null;
        // The value is kept for doEndTag, so getValue is called only once per tag use.
        value = getValue();
        if (isEmpty(value)) {
            return SKIP_BODY;
        } else {
            return EVAL_BODY_BUFFERED;
        }
    }

    public int doEndTag() throws JspException {
        try {
            // Any non-empty body wins over the value; the value is printed only when the tag has
            // no body text.
            if (isConditional()) {
                pageContext.getOut().print(getBodyContent().getString());
            } else if (!isEmpty(value)) {
                pageContext.getOut().print(value);
            }
            return EVAL_PAGE;
        } catch (IOException ioe) {
            throw new JspTagException(ioe.getMessage());
        }
    }

    protected final boolean isConditional() {
        BodyContent body = getBodyContent();
        return (body != null && body.getString()!=null && body.getString().length()!=0);
    }

    protected final boolean isEmpty(Object value) {
        // Both null and any object whose string form is "" count as empty.
        return (value == null || String.valueOf(value).length() == 0);
    }

    protected abstract Object getValue();
}
