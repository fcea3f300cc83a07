package com.lanbevio.util.tagext;

import javax.servlet.jsp.JspException;

/**
 * Base of tags that output an object, or store it in the variable <code>var</code> of the
 * <code>scope</code>. The object is the <code>default</code> attribute unless a subclass says
 * otherwise; when that attribute is absent and the body is not rendered, the body gives the
 * default.
 */
public abstract class ObjectTagHandler extends AbstractTagHandler {

    private String _default;
    private String _bodyDefault;
    private String _var;
    private String _scope;
    private boolean _buffered;

    public String getDefault() {
        // An attribute given on the tag takes precedence over the body's text.
        return (_default != null) ? _default : _bodyDefault;
    }

    public void setDefault(String value) {
        _default = value;
    }

    public String getVar() {
        return _var;
    }

    public void setVar(String var) {
        _var = var;
    }

    public String getScope() {
        return _scope;
    }

    public void setScope(String scope) {
        _scope = scope;
    }

    /** Returns the scope of the variable, page unless named. */
    public int getVarScope() {
        return Scope.forName(getScope());
    }

    public void setAttribute(int scope, String name, Object value) {
        getTagContext().setAttribute(name, value, scope);
    }

    public Object getObject() {
        return getDefault();
    }

    public int doStartTag() throws JspException {
        // Reset because the container may reuse one handler for several tags. Otherwise the
        // previous tag's body text would be left behind.
        _bodyDefault = null;
        bodyContent = null;
        // The body is buffered to give the default, so the object is written at the end tag.
        _buffered = _default == null && !evaluateBody();
        if (_buffered)
            return EVAL_BODY_BUFFERED;
        // The object is written before the body is considered, so it precedes any body output.
        writeObject();
        return doTag();
    }

    public int doEndTag() throws JspException {
        if (_buffered) {
            // bodyContent stays null when the tag has no body, which leaves the default null.
            if (bodyContent != null)
                _bodyDefault = bodyContent.getString().trim();
            writeObject();
        }
        return super.doEndTag();
    }

    /** Stores the object in the variable if one is named, else writes a non-null object. */
    private void writeObject() throws JspException {
        Object object = getObject();
        // With var set nothing is written, and a null object is passed to the scope as it is.
        if (getVar() != null)
            setAttribute(getVarScope(), getVar(), object);
        else if (object != null)
            write(object.toString());
    }
}
