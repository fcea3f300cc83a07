package com.lanbevio.jsp.page;

import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.tagext.ObjectTagHandler;

import javax.servlet.jsp.JspException;

/**
 * Tag for displaying the title of the current page within a
 * template. This tag is used to display the title which has
 * been explicitly set for the current page (rather than the
 * default name).
 * <p/>For example:
 * <pre>
 *	&lt;page:title></pre>
 *
 * An optional default can be specified in the body of this
 * tag. This is output if no title was specified when
 * invoking the page.
 * <p/>For example:
 * <pre>
 *	&lt;page:title page="mypage">
 *		I am a title
 *	&lt;/page:title></pre>
 *
 * The optional <code>var</code> and <code>scope</code> tags
 * can be used to access the page title string.
 * <p/>For example:
 * <pre>
 *	&lt;page:title page="mypage" var="pageTitle"></pre>
 *
 * And will set an attribute <code>pageTitle</code> in the
 * <code>page</code> scope which can be used later in the
 * page.
 */
public class TitleTag
	extends ObjectTagHandler
{
	/**
	 * Returns the default title.
	 * @return default title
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


	/**
	 * Returns the title of the current page as determined
	 * by the environment page definition.
	 * This value is output unless a default value has been
	 * supplied (in which case it is used if no explicit
	 * value has been set).
	 * @return page title/default
	 */
	public Object getObject()
	{
		String title = SkinUtils.getPageTitle(getTagContext());
		// An explicitly set page title wins; the default from the tag body is used only when none
		// was set, and may itself be null.
		return (title != null)? title: getDefault();
	}


	/* @see com.lanbevio.util.tagext.ObjectTagHandler#evaluateBody() */
	protected boolean evaluateBody()
		throws JspException
	{
		// The body only provides the default title, so it is never rendered directly.
		return false;
	}


	/* @see com.lanbevio.util.tagext.ObjectTagHandler#getTagName() */
	protected String getTagName()
	{
		return "page:title";
	}
}
