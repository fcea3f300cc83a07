package com.lanbevio.jsp.skins;

import com.lanbevio.util.Assert;

import java.util.Map;

/**
 * Class representing the properties for a single page.
 * Properties may be retrieved using the standard <code>Map</code>
 * properties, including associated page resources.
 * For example:
 * 	%skins.{$name}.SearchResults.title
 *
 * A complete page resource URL can be resolved using the
 * syntax:
 * 	%skins.{$name}.SearchResults.resources.images.dialog
 */
public final class PageProperties
	extends SkinProperties
{
	private String _page;
	private PageResources _resources;
	private static final String CONTENT_TYPE_KEY = "contentType";
	private static final String CACHE_KEY = "cache";


	/**
	 * Creates a new instance of PageProperties
	 * @param properties root properties (may be proxy)
	 * @param pageName name of page
	 */
	PageProperties(SkinProperties properties, String pageName)
	{
		super(properties);
		setPageName(pageName);
		// One PageResources is created per instance and reused. getResources changes its secure
		// flag, so interleaved callers with different flags would affect each other.
		_resources = new PageResources(this);		// create resource cache
	}


	/**
	 * Returns a path resolver which can return absolute paths
	 * to page resources from the appropriate skin.
	 * <br/>
	 * The parameters in the root skin properties are used
	 * to derive a full path name to a resource.
	 * @param isSecure <code>true<code> if resource needed for secure page
	 * @return resource path Resolver
	 */
	public Map getResources(boolean isSecure)
	{
		// Changes shared state: the flag stays in effect for every later lookup through this map
		// until the next call.
		_resources.setSecure(isSecure);
		return _resources;
	}


	/**
	 * Returns the name of the page whose properties
	 * will be returned.
	 * @return name of page
	 */
	public String getPageName()
	{
		return _page;
	}


	/**
	 * Sets the name of the page whose properties will
	 * be returned.
	 * @param pageName name of page
	 * @throws ConstraintViolationException if no page name provided
	 */
	public void setPageName(String pageName)
	{
		// A page name is required, because every lookup builds keys of the form page.property.
		Assert.object(pageName, "no page name provided");
		_page = pageName;
	}


	/* @see com.lanbevio.jsp.skins.SkinProperties#get(java.lang.Object) */
	public Object get(Object key)
	{
		// Look up value in skin (not root properties)
		return skin.getProperty(_page, (String) key);
	}


	/**
	 * Convenience method for getting the content type for this
	 * page for the specified format.
	 * @return content type
	 */
	public String getContentType(String format)
	{
		// For format "html" this reads page.html.contentType, then section and default, so with no
		// format the key is plain contentType.
		return skin.getProperty(_page, Skin.makeConditionalKey(format, CONTENT_TYPE_KEY));
	}


	/**
	 * Convenience method for determining if this page is cacheable.
	 * @return <code>true</code> if results for this page can be cached
	 */
	public boolean isCacheable()
	{
		return skin.getBooleanProperty(_page, CACHE_KEY);
	}


	/* @see com.lanbevio.jsp.skins.SkinProperties#toString() */
	public String toString()
	{
		return super.toString() + '.' + getPageName();
	}
}
