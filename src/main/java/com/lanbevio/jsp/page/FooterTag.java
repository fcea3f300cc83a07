/*
 * Include tag fixed to the footer resource type, named page:footer.
 */
package com.lanbevio.jsp.page;

public final class FooterTag extends IncludeTag {
	public String getType() {
		return "footer";
	}

	protected String getTagName() {
		return "page:footer";
	}
}
