package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.tagext.SimpleTagHandler;

import java.io.IOException;

import javax.servlet.jsp.JspException;

/**
 * Tag for embedding page fragments within a template. The
 * <pre>p:template</pre> tag should be used whenever the
 * <pre>p:body</pre> tag is (or will be at run time) used
 * to embed a page within a template. The <pre>p:body</pre>
 * tag will usually be used at run time to embed a page
 * that will contain <pre>p:section</pre> tags. For example:
 * <pre>
 *	&lt;p:template page="tab">
 *		&lt;p:body page="page">
 *			&lt;p:section name="pageSpecific">
 *				&lt;i>Some content for tab&lt;/i>
 *			&lt;/p:section>
 *		&lt;/p:body>
 *	&lt;/p:template></pre>
 */
public class PageTemplateTag
	extends SimpleTagHandler
{
	/* @see javax.servlet.jsp.tagext.SimpleTag#doTag() */
	public void doTag()
		throws JspException, IOException
	{
		try
		{
			// Set page context to be ready for embedded tags to run
			SkinUtils.initContext(getTagBody().getJspContext(), false);
			// The context has to be initialised before the body runs, so that nested p:body and
			// p:section tags find it.
			super.doTag();
		}
		catch (Exception e)
		{
			// Any failure is recorded in the tag context before being rethrown, so error handling
			// further down the page can see it.
			SkinUtils.setError(getTagContext(), e);
			if (e instanceof JspException)
				throw (JspException) e;
			if (e instanceof IOException)
				throw (IOException) e;
			// Only JspException, IOException and unchecked exceptions can leave the try block, so
			// this cast cannot fail.
			throw (RuntimeException) e;
		}
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#getTagName() */
	protected String getTagName()
	{
		return "p:template";
	}
}
