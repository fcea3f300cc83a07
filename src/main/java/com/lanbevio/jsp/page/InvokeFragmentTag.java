/*
 * Tag that outputs the page-context attribute named by fragment: a String is written as is, and a
 * JspFragment is invoked into this tag's writer. When the attribute is neither, it logs at FINER
 * and invokes its own body, or does nothing if there is no body. The fragment name is kept in the
 * inherited name property, so Info rejects a name attribute.
 */
package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.logging.Level;
import com.lanbevio.util.tagext.AbstractTagInfo;
import com.lanbevio.util.tagext.Scope;
import com.lanbevio.util.tagext.Tags;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.TagData;

public class InvokeFragmentTag extends PageFragmentTag {
	public static class Info extends AbstractTagInfo {
		protected void validate(TagData data, Collection errors) {
			validateIdentifier(data, errors, "fragment", true);

			validate(data, errors, !hasAttribute(data, "name"), "'name' attribute not supported");
		}
	}

	public String getFragment() {
		return getName();
	}

	public void setFragment(String name) {
		setName(name);
	}

	public String getName() {
		return super.getName();
	}

	public void doTag() throws JspException, IOException {
		JspFragment fragment;
		Object value = getTagContext().getAttribute(getFragment());

		if (value instanceof JspFragment) {
			fragment = (JspFragment) value;
		}
		else if (value instanceof String) {
			// Strings return here, so the attributes below are not applied.
			write((String) value);

			return;
		}
		else {
			getLogger().logp(
					Level.FINER, className(), "doTag",
					"No {0} fragment for {1} page", new Object[] { getFragment(), SkinUtils.getPageName(getTagContext()) });
 
			fragment = getTagBody();

			if (fragment == null) return;
		}

		// Attributes go into the page scope of the fragment's own JspContext before it runs.
		Tags.setAttributes(fragment.getJspContext(), Scope.PAGE, attributes);
		fragment.invoke(getTagContext().getOut());
	}

	protected String getTagName() {
		return "p:invoke";
	}
}
