/*
 * Tag that includes a skin resource picked by page, resource name, type and default, and renders
 * its own body only when nothing was included. doStartTag gets the URI from the skin, hands the
 * dynamic attributes to SkinUtils, then includes, and the result drives evaluateBody. Subclasses
 * fix the type by overriding getType. NoTypeInfo checks the attributes for those subclasses, and
 * Info checks them for the general tag.
 */
package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.tagext.AbstractTagInfo;
import com.lanbevio.util.tagext.ObjectTagHandler;
import com.lanbevio.util.tagext.TagHandlerException;
import com.lanbevio.util.tagext.Tags;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.TagData;

public class IncludeTag extends ObjectTagHandler
implements DynamicAttributes {
	private final static String DEFAULT_TYPE = "include";

	private String _pageName;
	private String _resourceName;
	private String _resourceType;
	private boolean _foundResource;
	/**
	 * Created on the first dynamic attribute; it stays null if there are none, and that null is
	 * passed to SkinUtils.setAttributes.
	 */
	private Map _attributes = null;

	public static class Info extends AbstractTagInfo {
		protected void validate(TagData data,Collection errors) {
			// Only resource is required here; page, default and type are optional.
			validateIdentifier( data, errors, "resource", true );
			validateOptionalIdentifier( data, errors, "page", ".", true );
			validateOptionalIdentifier( data, errors, "default", "/.-", true );
			validateOptionalIdentifier( data, errors, "type", true );
		}
	}

	public static class NoTypeInfo extends AbstractTagInfo {
		protected void validate(TagData data,Collection errors) {
			validateOptionalIdentifier( data, errors, "resource", true );
			validateOptionalIdentifier( data, errors, "page", ".", true );
			validateOptionalIdentifier( data, errors, "default", "/.-", true );
		
			// resource can be optional because doStartTag falls back to the type as the resource
			// name; a type attribute is reported as an error.
			validate( data, errors, !hasAttribute( data, "type" ), "'type' attribute not supported" );
		}
	}

	public String getResource() {
		return _resourceName;
	}

	public final void setResource(String resource) {
		_resourceName = resource;
	}
	
	public final String getPage() {
		return SkinUtils.getPageName( getTagContext(), _pageName );
	}

	public final void setPage(String page) {
		_pageName = page;
	}

	public String getType() {
		return _resourceType != null ? _resourceType : DEFAULT_TYPE;
	}

	public final void setType(String type) {
		_resourceType = type;
	}

	public String getDefault() {
		return super.getDefault();
	}

	public void setDynamicAttribute(String uri,String name,Object value)
	throws JspException {
		if (_attributes == null) {
			_attributes = new HashMap();
		}

		// The namespace uri is ignored, and a repeated name overwrites the earlier value.
		_attributes.put( name, value );
	}

	public int doStartTag() throws JspException {
		Skin skin = SkinUtils.getSkin( getTagContext() );
		// For example, a NavbarTag without a resource includes under the name "navbar".
		String resource = getResource() != null ? getResource() : getType();
		String uri = "undefined";

		try {
			uri = getResourceURI( skin );

			SkinUtils.setAttributes( getTagContext(), this._attributes );

			_foundResource = SkinUtils.include( getTagContext(), resource, uri );
		}
		catch (TagHandlerException exception) {
			// The failing tag is attached to the exception before it is rethrown.
			exception.setProperty( this );

			throw exception;
		}

		return doTag();
	}

	protected final boolean evaluateBody() {
		return !_foundResource;
	}

	protected String getResourceURI(Skin skin) throws TagHandlerException {
		// Whether the request is secure is also passed to the lookup.
		return skin.getResource(
			getPage(), getResource(), getType(), getDefault(), getTagContext().getRequest().isSecure() );
	}

	protected String getTagName() {
		return "p:include";
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer( super.toString() );

		Tags.append( buffer, " page=", _pageName );
		Tags.append( buffer, " resource=", getResource() );
		Tags.append( buffer, " type=", getType() );
		Tags.append( buffer, this._attributes );

		return buffer.toString();
	}
}
