/*
 * Fragment invoke tag fixed to the "body" fragment; its Info rejects a fragment attribute, and
 * toString returns only the tag name.
 */
package com.lanbevio.jsp.page;

import com.lanbevio.util.tagext.AbstractTagInfo;

import java.util.Collection;

import javax.servlet.jsp.tagext.TagData;

public class InvokeBodyTag extends InvokeFragmentTag {
	public static class Info extends AbstractTagInfo {
		protected void validate(TagData data,Collection errors) {
			validate( data, errors, !hasAttribute( data, "fragment" ), "'fragment' attribute not supported" );
		}
	}

	public String getFragment() {
		return "body";
	}

	protected String getTagName() {
		return "p:doBody";
	}

	public String toString() {
		return getTagName();
	}
}
