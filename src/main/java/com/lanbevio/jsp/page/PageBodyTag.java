package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.util.Assert;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.tagext.AbstractTagInfo;
import com.lanbevio.util.tagext.TagHandlerException;
import com.lanbevio.util.tagext.Tags;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.JspFragment;
import javax.servlet.jsp.tagext.TagData;

/**
 * Tag for displaying a page's body within its template.
 * The body for the <code>page</code> attribute is displayed
 * within its template (if it has one). If the <code>page</code>
 * attribute is not specified the name of the current page is
 * used (from the request URL unless a page name
 * has already been set in the tag context). If the body of this
 * tag is specified, it is used if no template exists for the
 * page name.
 * <pre>
 *	%&lt;p:body page="mypage">>
 *		<i>No content</i>
 *	% &lt;/p:body></pre>
 *
 * This tag can also contain a <code>metadata</code> fragment
 * which is invoked if a template displays the fragment
 * using a <pre>p:invoke</pre> tag. For example:
 * <pre>
 *	&lt;p:body view="edit">
 *		...
 *		&lt;metadata>
 *			&lt;meta name="description" content="My page description"&lt;
 *		&lt;/metadata&gt;
 *	&lt;/p:body></pre>
 */
public class PageBodyTag
	extends PageFragmentTag
{
	/**
	 * Validates only the optional page attribute, which may contain '.' so that section-qualified
	 * page names such as "Section.page" are accepted.
	 */
	@SuppressWarnings("serial") public static class Info extends AbstractTagInfo
	{
		/* @see com.lanbevio.util.tagext.AbstractTagInfo#validate(java.util.Collection) */
		protected void validate(TagData data, Collection errors)
		{
			validateOptionalIdentifier(data, errors, "page", ".", true);
		}
	}

	/**
	 * Keys into the shared attribute map, so the body, title and metadata travel to the template
	 * together with any dynamic attributes.
	 */
	private static final String BODY_ATTRIBUTE = "body";	// name of body attribute in context
	private static final String TITLE_ATTRIBUTE = "title";	// name of title attribute in context
	private static final String METADATA_ATTRIBUTE = "metadata";
	private String _pageName;								// name of page
	private String _template;								// path to template
	private String _format;									// output format
	/**
	 * Cached on first use by getPageContext(), so the variable is resolved at most once per tag
	 * instance.
	 */
	private PageContext _pageContext;


	/* Construction */

	/**
	 * Returns the page which this <code>template</code> section
	 * represents. This is used to locate the raw body content
	 * for the section.
	 * @return name of page for this section
	 */
	public final String getPage()
	{
		return _pageName;
	}


	/**
	 * Sets the page which this <code>template</code> section
	 * represents.
	 * @param name name of page
	 */
	public final void setPage(String name)
	{
		_pageName = name;
	}


	/**
	 * Returns the page title.
	 * @return page title
	 */
	public final String getTitle()
	{
		return (String) getAttributes().get(TITLE_ATTRIBUTE);
	}


	/**
	 * Sets the page title.
	 * @param title page title
	 */
	public final void setTitle(String title)
	{
		getAttributes().put(TITLE_ATTRIBUTE, title);
	}


	/**
	 * Returns the template path. If this attribute is not
	 * specified a template will be resolved from the page
	 * at tag usage time.
	 * @return template path
	 */
	public final String getTemplate()
	{
		return _template;
	}


	/**
	 * Sets the template path.
	 * @param name template path
	 */
	public final void setTemplate(String name)
	{
		// An empty template string is stored as null, so doTag treats it the same as an absent
		// attribute and a nested p:body falls back to writing its own body.
		_template = (StringUtils.isNonEmpty(name))? name: null;
	}


	/**
	 * Returns the output format to be used when resolving
	 * the template. If this attribute is null, the current
	 * format will be used.
	 * @return output format
	 */
	public final String getFormat()
	{
		return _format;
	}


	/**
	 * Sets the output format.
	 * @param format output format
	 */
	public final void setFormat(String format)
	{
		// An empty format becomes null, so doTag leaves the request format alone rather than
		// setting it to an empty value.
		_format = (StringUtils.isNonEmpty(format))? format: null;
	}


	/**
	 * Returns the metadata fragment.
	 * @return metadata fragment
	 */
	@SuppressWarnings("unchecked") public final JspFragment getMetadata()
	{
		// The metadata fragment lives in the attribute map rather than a field, so invokeTemplate
		// hands it to the template along with the other attributes.
		return (JspFragment) getAttributes().get(METADATA_ATTRIBUTE);
	}


	/**
	 * Sets the metadata fragment.
	 * @param fragment metadata fragment
	 */
	@SuppressWarnings("unchecked") public final void setMetadata(JspFragment fragment)
	{
		getAttributes().put(METADATA_ATTRIBUTE, fragment);
	}


	/* @see javax.servlet.jsp.tagext.SimpleTag#setJspBody(javax.servlet.jsp.tagext.JspFragment) */
	public void setJspBody(JspFragment body)
	{
		// The body goes to the superclass as usual and also into the attribute map, so a template
		// can reach it under the "body" key.
		super.setJspBody(body);
		getAttributes().put(BODY_ATTRIBUTE, body);
	}


	/* @see javax.servlet.jsp.tagext.SimpleTag#doTag() */
	public void doTag()
		throws JspException, IOException
	{
		// Save name of current page. This will be null if attribute not set.
		// We must do this before it is overwritten by initContext() below
		String nestedPageName = SkinUtils.getPageName(getTagContext());
		
		// Get the page name for this tag
		String pageName = getPageName(nestedPageName);

		// Set request format
		if (_format != null)
			SkinUtils.setFormat(getPageContext().getRequest(), _format);

		// Resolve page for body tag so that metadata fragment works
		SkinUtils.initContext(getPageContext(), pageName);
		// A template is included only when no page was already set (this is the outermost p:body)
		// or a template was named explicitly. A nested p:body without a template writes its own
		// body, so templates do not recurse.
		if (nestedPageName == null || _template != null)	// p:body used directly, invoke the template
		{
			// If the include reports failure, control falls through to writeTagBody, so the tag
			// body acts as the content when no template exists.
			if (invokeTemplate(pageName))
			{
				// Restores the outer page name, or null, so tags after this one see the same page
				// as before it ran.
				SkinUtils.initContext(getPageContext(), nestedPageName);
				return;
			}
		}

		// Write tag body directly if no template found
		writeTagBody();
		// Restores the outer page context on the no-template path too. An exception thrown above
		// skips this restore.
		SkinUtils.initContext(getPageContext(), nestedPageName);
	}


	/**
	 * Invokes the current page's template.
	 * @param page name of a page
	 * @return true if the template was included
	 * @throws JspException if a problem occurs with the tag
	 */
	private boolean invokeTemplate(String page)
		throws JspException
	{
		// The template is looked up by page name and the request's current format, which doTag may
		// have just overridden with _format.
		ServletRequest request = getPageContext().getRequest();
		Skin skin = SkinUtils.getSkin(request, getPageContext().getServletContext());
		// _template is passed as the default path, so a template configured in the skin properties
		// takes precedence over the tag attribute.
		String template = skin.getTemplate(page, SkinUtils.getFormat(request), _template);

		// Update view context with attributes from this tag then include template
		SkinUtils.setAttributes(getPageContext(), attributes);
		// The attributes must be pushed into the view context before the include, otherwise the
		// template could not see the body, title or metadata.
		return SkinUtils.include(getPageContext(), "template", template);
	}


	/**
	 * Returns the page context for this tag.
	 * @return page context
	 * @throws TagHandlerException if page context is unavailable
	 */
	private PageContext getPageContext()
		throws TagHandlerException
	{
		// Resolved lazily because the variable is only available once the tag is running, not when
		// attributes are being set.
		if (_pageContext == null)
		{
			_pageContext = (PageContext) Tags.resolveVariable(getTagContext(), "pageContext");
			// Fails fast when no pageContext variable is in scope, rather than letting a later
			// call hit a null.
			Assert.assertNotNull(_pageContext, "pageContext variable not in scope");
		}
		return _pageContext;
	}


	/**
	 * Returns the page to be processed by this tag.
	 * @param nestedPageName current page if exists
	 * @return name of page
	 * @throws TagHandlerException if page context is unavailable
	 */
	private String getPageName(String nestedPageName)
		throws TagHandlerException
	{
		// See if explicit page name was set
		if (_pageName != null)
			return _pageName;

		// See if page has already been set for this tag context
		if (nestedPageName != null)
			return nestedPageName;

		// Get page from request URL
		HandlerRequest request = HandlerRequest.getInstance(
			(HttpServletRequest) getPageContext().getRequest());
		// Last resort: the page name comes from the request path info. The request is cast to
		// HttpServletRequest, so this only works for HTTP requests.
		return SkinUtils.getPageName(request.getPathInfo());
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#getTagName() */
	protected String getTagName()
	{
		return "p:body";
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#toString() */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		Tags.append(buffer, " page=", getPage());
		return buffer.toString();
	}
}
