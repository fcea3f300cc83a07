package com.lanbevio.jsp.page;

import com.lanbevio.util.tagext.AbstractTagInfo;
import com.lanbevio.util.tagext.Scope;
import com.lanbevio.util.tagext.SimpleTagHandler;
import com.lanbevio.util.tagext.Tags;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.TagData;

/**
 * Tag handler for creating page include fragments. This
 * tag is similar to the <code>section</code> tag with the
 * difference that attributes are available to an included
 * resource and not just to the body of this tag.
 * For example:
 * <pre>
 * &lt;p:fragment name="markup" attr1="Some value">
 *	&lt;b>My &lt;i>bold nested&lt;/i> value&lt;/b>
 * &lt;/p:fragment>
 * 
 * &lt;p:resource key="home" url="<c:out value="${markup}"/>"></pre>
 *
 * This tag can also be used to set attribute values in the
 * <code>page</code> scope.
 * For example:
 * <pre>
 * &lt;p:fragment name="myFragment" type="admin" modal="true"></pre>
 */
public class PageFragmentTag
	extends SimpleTagHandler
	implements DynamicAttributes
{
	/**
	 * name is required, because doTag binds the body under it in the tag context.
	 */
	@SuppressWarnings("serial") public static class Info extends AbstractTagInfo
	{
		/* @see com.lanbevio.util.tagext.AbstractTagInfo#validate(java.util.Collection) */
		protected void validate(TagData data, Collection errors)
		{
			validateIdentifier(data, errors, "name", true);
		}
	}

	/**
	 * Left null until the first dynamic attribute arrives. doTag and toString pass it on even when
	 * it is still null, and subclasses access it directly.
	 */
	Map attributes = null;		// dynamic attributes added to me
	private String _name;		// name to bind fragment to


	/* Construction */

	/**
	 * Returns the name of this fragment.
	 * @return fragment name
	 */
	public String getName()
	{
		return _name;
	}


	/**
	 * Sets the name of this fragment.
	 * @param name fragment name
	 */
	public void setName(String name)
	{
		_name = name;
	}


	/* @see javax.servlet.jsp.tagext.DynamicAttributes#setDynamicAttribute(java.lang.String, java.lang.String, java.lang.Object) */
	@SuppressWarnings("unchecked") public void setDynamicAttribute(String uri, String name, Object value)
		throws JspException
	{
		// Attribute names are keyed without their namespace uri, so the same local name under two
		// namespaces keeps only the last value.
		getAttributes().put(name, value);
	}


	/* @see javax.servlet.jsp.tagext.SimpleTag#doTag() */
	public void doTag()
		throws JspException, IOException
	{
		// Update view context with attributes from this tag
		Tags.setAttributes(getTagBody().getJspContext(), Scope.PAGE, attributes);

		// Bind the tag body to the fragment name in the tag context
		getTagContext().setAttribute(getName(), getTagBody());
	}


	/**
	 * Returns the map for dynamic attributes, creating it if necessary.
	 * @return map for dynamic attributes
	 */
	@SuppressWarnings("unchecked") protected Map getAttributes()
	{
		// Create map if not created yet
		if (attributes == null)
			attributes = new HashMap();
		// Created lazily, so a tag without dynamic attributes never allocates a map.
		return attributes;
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#getTagName() */
	protected String getTagName()
	{
		return "p:fragment";
	}


	/* @see com.lanbevio.util.tagext.SimpleTagHandler#toString() */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		Tags.append(buffer, " name=", _name);
		Tags.append(buffer, attributes);
		return buffer.toString();
	}
}
