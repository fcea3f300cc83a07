/*
 * Tag that loads the current skin into the JSP page context when it starts.
 */
package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.logging.Level;
import com.lanbevio.util.tagext.AbstractTagHandler;

import javax.servlet.jsp.JspException;

public class DefinePageObjectsTag extends AbstractTagHandler {
	/**
	 * Load the current skin into the page context.
	 */
	public int doStartTag() throws JspException {
		// A false result is only logged at FINE, and the tag carries on normally.
		if (!SkinUtils.initContext( getTagContext(), true )) {
			getLogger().logp( Level.FINE, className(), "doStartTag",
				"ignored: page context may already be initialized" );
		}

		return super.doStartTag();
	}

	protected String getTagName() {
		return "p:defineObjects";
	}
}
