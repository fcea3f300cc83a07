package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.tagext.AbstractTagInfo;
import com.lanbevio.util.tagext.ObjectTagHandler;
import com.lanbevio.util.tagext.Scope;
import com.lanbevio.util.tagext.Tags;

import java.util.Collection;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagData;

/**
 * Tag for creating references to site resources such as
 * images and flash movies.
 * If a <code>type</code> attribute is specified, that type
 * is prepended to the default resource URL. This is used
 * to 'skin' the URL. For example, if the environment
 * resource URL is defined as '/resources/*.gif', setting
 * the the <code>type</code> attribute to '<i>foo</i>'
 * would generate the resource URL '/resources/<i>foo</i>/logo.gif'
 * when referencing the 'logo' resource.
 * For example
 * <pre>
 *	&lt;p:resource key="closeButton" type="buttons">;</pre>
 *
 * If the <code>key</code> attribute has a value of the form
 * <pre><i>image.property</i></pre>, the value of the property
 * (e.g. "buttons.close") is used to find a resource (e.g. buttons/close.gif).
 * If the <code>page</code> attribute is supplied, it is used
 * to prepend resource property keys
 * to provide skin specific resource values.
 * For example, the following generates '<i>/resources/foo/bar/logo.gif</i>' if
 * '<i>page.logo.image=foo</i>' exists in the properties file for the current
 * skin.
 * <pre>
 *	&lt;p:resource page="bar" key="logo">;</pre>
 *
 * If a <code>value</code> attribute is specified, its value is used
 * as is rather than trying to find a resource. The URL is not
 * qualified by <code>page</code> or <code>type</code> but is
 * prepended with the skin context path to ensure that context
 * sensitive portions of the URL (and encoded URL paramaters)
 * are correct. For example:
 *
 * <pre>
 *	&lt;p:resource value="/downloads/wildlife.pdf">;</pre>
 *
 * The <code>var</code> and <code>scope</code> tags can be used
 * to store a resource value for later use rather than outputting
 * it immediately. For example:
 *
 * <pre>
 *	&lt;p:resource key="ellipses.index" type="url" var="index">
 *	...
 *	&lt;p:dialog name="indx"
 *		type="indx" 
 *		label="Indx"
 *		resource="<c:out value="${index}"/>">
 *		...
 *	&lt;/p:dialog>&lt;p></pre>
 * 
 * The optional body of this tag can contain a default resource
 * value. This is required if the optional value is to be
 * specified as a runtime value.
 * For example, the following will either use dialogUrl, if set, to
 * determine the dialog URL or will use the value retrieved from
 * the appropriate environment resources bundle (if it exists) if
 * dialogUrl is not set.
 * <pre>
 *	&lt;c:set var="dialogUrl" value="...">
 *	&lt;p:resource key="buttons.info" type="main" var="dialogUrl">
 *		<c:out value="${dialogUrl}">
 *	&lt;/p:resource>
 *
 *	&lt;p:dialog name="index" label="Index"
 *		resource="<c:out value="${dialogUrl}">">
 *		Info dialog
 *	&lt;/p:dialog></pre>
 *
 */
public class ResourceTag
	extends ObjectTagHandler
{
	/**
	 * Exactly one of key, value or url must be given. default may only be used with key, and scope
	 * requires var.
	 */
	@SuppressWarnings("serial") public static class Info extends AbstractTagInfo
	{
		/* @see com.lanbevio.util.tagext.AbstractTagInfo#validate(java.util.Collection) */
		protected void validate(TagData data, Collection errors)
		{
			// See if value or url attributes specified
			int count = 0;
			if (hasAttribute(data, "value"))
				count++;
			if (hasAttribute(data, "url"))
				count++;

			// Check default and values are not specified at the same time
			if (hasAttribute(data, "default"))
				validate(data, errors, count == 0, "'value', 'url' and 'default' attributes are mutually exclusive");

			// Check key and value are not specified at the same time
			if (hasAttribute(data, "key"))
				count++;
			validate(data, errors, count != 0, "'key' or 'value' attribute must be specified");
			validate(data, errors, count == 1, "only one of 'key', 'value' or 'url' may be specified");
			validate(data, errors, !hasAttribute(data, "scope") || hasAttribute(data, "var"),
				"'scope' attribute can only be used when 'var' is specified");

			validateOptionalIdentifier(data, errors, "key", true);
			validateOptionalIdentifier(data, errors, "page", true);
			validateOptionalIdentifier(data, errors, "type", true);
			validateOptionalIdentifier(data, errors, "var", true);
			// Literal URLs may contain path and query characters that a plain identifier check
			// would reject.
			validateOptionalIdentifier(data, errors, "value", "/.;?&-=#", true);
			validateOptionalIdentifier(data, errors, "default", "/.;?&-=#", true);
			validateOptionalIdentifier(data, errors, "url", "/.;?&-=#", true);
			validateOptionalAttribute(data, errors, "scope", Scope.names());
		}
	}

	/**
	 * Used when no type is set, so keys resolve against image.resource patterns by default.
	 */
	private static final String DEFAULT_TYPE = "image";
	private String _key;			// key used to look up value in environment resources
	private String _pageName;		// prefix for environment resources keys
	private String _resourceType;	// value to insert into base URL


	/* Construction */

	/**
	 * Returns the resource key used as the primary resource lookup.
	 * @return resource key
	 */
	public final String getKey()
	{
		return _key;
	}


	/**
	 * Sets the resource key.
	 * @param key resource key
	 */
	public final void setKey(String key)
	{
		_key = key;
	}


	/**
	 * Alias for getDefault for legacy support.
	 * @return URL/file
	 */
	public final String getUrl()
	{
		// url and value are both stored as the superclass default, so whichever setter runs last
		// wins.
		return getDefault();
	}


	/**
	 * Alias for setDefault for legacy support.
	 * @param url URL/file
	 */
	public final void setUrl(String url)
	{
		setDefault(url);
	}


	/**
	 * Returns the primary resource URL/file to use by default.
	 * This overrides the <code>key</code> attribute.
	 * @return default URL/file
	 */
	public final String getValue()
	{
		return getDefault();
	}


	/**
	 * Sets the primary resource URL/file value to use by default.
	 * @param url resource URL/file
	 */
	public final void setValue(String url)
	{
		setDefault(url);
	}


	/**
	 * Returns the output page for which this resource
	 * is required.
	 * @return name of page
	 */
	public final String getPage()
	{
		String page = SkinUtils.getPageName(getTagContext(), _pageName);
		// An empty page name becomes null, so the skin uses root properties rather than a key that
		// starts with '.'.
		return (StringUtils.isNonEmpty(page))? page: null;
	}


	/**
	 * Sets the page for which this resource
	 * is required.
	 * @param page name of a page
	 */
	public final void setPage(String page)
	{
		_pageName = page;
	}


	/**
	 * Returns the resource type which may represent the context
	 * URL or some other 'skin' of the base URL.
	 * @return resource type
	 */
	public final String getType()
	{
		return (_resourceType != null)? _resourceType: DEFAULT_TYPE;
	}


	/**
	 * Sets the resource type which represent the context
	 * URL or some other 'skin' of the base URL.
	 * @param type resource type
	 */
	public final void setType(String type)
	{
		_resourceType = type;
	}


	/**
	 * Returns the default resource.
	 * @return default resource
	 */
	public String getDefault()
	{
		return super.getDefault();
	}


	public String getVar()
	{
		return super.getVar();
	}


	public String getScope()
	{
		return super.getScope();
	}


	/* @see com.lanbevio.util.tagext.ObjectTagHandler#doStartTag() */
	public int doStartTag()
		throws JspException
	{
		// Get resource value
		String resource = (String) getObject();
		// An empty or null lookup writes nothing. When var is set the value is stored anyway, even
		// if it is null or empty.
		boolean foundResource = StringUtils.isNonEmpty(resource);

		// Set variable or output to client
		if (getVar() != null)
			setAttribute(getVarScope(), getVar(), resource);
		else if (foundResource)
			write(resource);
		return doTag();
	}


	/* @see com.lanbevio.util.tagext.ObjectTagHandler#getObject() */
	public final Object getObject()
	{
		// Lookup resource value to use
		Skin skin = SkinUtils.getSkin(getTagContext());
		// Secure requests pick the secure.resource patterns, so URLs for HTTPS pages can differ
		// from those for plain pages.
		boolean isSecure = getTagContext().getRequest().isSecure();
		String resource = skin.getResource(getPage(), getKey(), getType(), getDefault(), isSecure);
		// The skin properties are tried first, falling back to a path built from the key. For
		// example, key "buttons.close" with type "image" gives "buttons/close" expanded by the
		// image resource pattern.
		return (resource != null)? resource: skin.getDefaultResource(getKey(), getType(), isSecure);
	}


	/* @see com.lanbevio.util.tagext.ObjectTagHandler#evaluateBody() */
	protected final boolean evaluateBody()
	{
		// The body is never evaluated as output; it only supplies the default value through the
		// superclass.
		return false;
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#getTagName() */
	protected String getTagName()
	{
		// Reports "page:resource" rather than the "p:" prefix that the other page tags use.
		return "page:resource";
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#toString() */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		Tags.append(buffer, " page=", getPage());
		Tags.append(buffer, " key=", getKey());
		Tags.append(buffer, " type=", getType());
		return buffer.toString();
	}
}
