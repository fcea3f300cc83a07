/*
 * Include tag for the header resource that can also set the page title.
 */
package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.SkinUtils;

import javax.servlet.jsp.JspException;

public final class HeaderTag extends IncludeTag {
	private String _pageTitle;

	public void setTitle(String title) {
		_pageTitle = title;
	}

	public String getTitle() {
		return _pageTitle;
	}

	public String getType() {
		return "header";
	}

	public int doStartTag() throws JspException {
		// The title is set before the include runs; with no title attribute nothing is set.
		if (getTitle() != null) {
			SkinUtils.setPageTitle( getTagContext(), getTitle() );
		}

		return super.doStartTag();
	}

	protected String getTagName() {
		return "page:header";
	}
}
