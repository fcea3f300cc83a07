/*
 * Include tag fixed to the navbar resource type, named page:navbar.
 */
package com.lanbevio.jsp.page;

public final class NavbarTag extends IncludeTag {
	public String getType() {
		return "navbar";
	}

	protected String getTagName() {
		return "page:navbar";
	}
}
