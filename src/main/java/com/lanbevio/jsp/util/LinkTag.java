package com.lanbevio.jsp.util;

import com.lanbevio.servlet.Linker;
import com.lanbevio.util.ISISLogger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * <p>Renders <def>A</def> element around the body. The URL is obtained from abstract
 * <code>getURL</code> method which must return a path which may
 * be passed to {@link #encode} to create absolute URL.</p>
 *
 * <p>Additional attributes may be included in link.</p>
 *
 * <h3 id="attr">Tag Attributes</h3>
 *
 * <table summary="" border="1" cellpadding="3" cellspacing="0">
 *   <tr>
 *     <th>Attribute</th>
 *     <th>Required</th>
 *     <th>Request Time</th>
 *     <th>Discard</th>
 *     <th>Note</th>
 *   </tr>
 *   <tr valign="top">
 *     <td>target</td>
 *     <td>false</td>
 *     <td>false</td>
 *     <td>true</td>
 *     <td>TARGET attribute in HTML link.</td>
 *   </tr>
 * </table>
 *
 */
public abstract class LinkTag extends BodyTagSupport {

    private String _target;
    private String _link;

    /**
     * Sets target for link.
     */
    public void setTarget(String target) {
        _target = target;
    }

    /**
     * Gets target for link.
     */
    public String getTarget() {
        return _target;
    }

    public int doStartTag() throws JspTagException {
        _link = getURL();
        if (_link != null) {
            try {
                JspWriter writer = pageContext.getOut();
                writer.print("<a href=\"");
                writer.print(encode(_link));
                writer.print("\" ");
                if (_target != null) writer.print("target=\"" + _target + "\" ");
                writer.print(getLinkAttributes());
                writer.print(">");
            } catch (Exception e) {
                // A write failure is only logged; the body is still evaluated, so the page may
                // show body text with no opening anchor.
                ISISLogger.getLogger().logIt(this,"writeProperty",0,1000,e);
            } return EVAL_BODY_BUFFERED;
        } else {
            // A null URL drops the body entirely, not just the link around it.
            return SKIP_BODY;
        }
    }

    /**
     * Returns path of destination link, or <code>null</code> to skip
     * the link and its body.
     */
    public abstract String getURL();

    /**
     * Returns any additional attribute for <def>A</def> element.
     * This implementation returns an empty string.
     */
    public String getLinkAttributes() {
        return "";
    }

    public int doAfterBody() {
        BodyContent body = getBodyContent();
        try {
            // The buffered body is written to the enclosing writer, because printing to the body
            // itself would only buffer it again.
            JspWriter out = body.getEnclosingWriter();
            out.print(body.getString());
            out.print("</a>");
            // Clearing the body stops its text from being emitted twice if the body content is
            // reused.
            body.clearBody();
        } catch (IOException ioe) {
            ISISLogger.getLogger().logIt(this,"doAfterBody",0,1000,ioe);
        }
        // SKIP_BODY here means the body is evaluated only once.
        return SKIP_BODY;
    }

    /**
     * Returns absolute URL based on path provided.
     */
    protected String encode(String link) {
        // A null path stays null, so callers can pass an unresolved link straight through.
        if (link == null) {
            return null;
        } else {
            return Linker.encode(
                    (HttpServletRequest)pageContext.getRequest(),
                    (HttpServletResponse)pageContext.getResponse(),
                    link);
        }
    }

    /**
     * Clears per-use state so a pooled tag does not carry a target or link into its next use.
     */
    public void release() {
        super.release();
        _target = null;
        _link = null;
    }
}
