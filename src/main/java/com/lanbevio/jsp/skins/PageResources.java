package com.lanbevio.jsp.skins;

/**
 * Class for providing skin specific resource URLs for a
 * particular page.
 */
final class PageResources
	extends SkinProperties
{
	private PageProperties _parent;			// associated page
	private ResourceMap _child;				// child for returning file name
	private boolean _isSecure;

	/**
	 * Creates a new instance of PageResources.
	 * The properties key name will be the environment
	 * resources key.
	 * @param parent page properties
	 */
	PageResources(PageProperties parent)
	{
		super(parent);
		_parent = parent;
		_child = new ResourceMap(parent);
	}


	/**
	 * Returns the name of the page under which
	 * these resource properties are under.
	 * @return name of page
	 */
	public String getPageName()
	{
		return _parent.getPageName();
	}


	/* @see com.lanbevio.jsp.skins.SkinProperties#get(java.lang.Object) */
	public Object get(Object resource)
	{
		// get returns one shared ResourceMap and overwrites its resource name each time. Resolve
		// the second-level key immediately, for example resources.images.dialog, before calling
		// get again; this is also not thread-safe.
		_child.resource = (String) resource;
		return _child;
	}

	public void setSecure(boolean isSecure)
	{
		_isSecure = isSecure;
	}
	
	public boolean isSecure()
	{
		return _isSecure;
	}


	/* @see com.lanbevio.jsp.skins.SkinProperties#toString() */
	public String toString()
	{
		return super.toString() + '.' + getPageName();
	}


	/**
	 * Helper class for mapping from a resource key to
	 * its resource file name.
	 * This should only really be instantiated by PageResources.
	 */
	private final class ResourceMap
		extends SkinProperties
	{
		String resource;		// resource name


		/**
		 * Creates a new ResourceMap.
		 * @param parent associated parent properties
		 */
		ResourceMap(SkinProperties parent)
		{
			super(parent);
		}


		/* @see com.lanbevio.jsp.skins.SkinProperties#get(java.lang.Object) */
		public Object get(Object type)
		{
			// The key is resource.type, resolved page then section then default, with no default
			// path.
			String uri = skin.getResource(PageResources.this.getPageName(), resource, (String) type, null,
				PageResources.this.isSecure());
			// Falls back to a path derived from the resource name itself.
			return (uri != null)? uri: skin.getDefaultResource(resource, (String) type, PageResources.this.isSecure());
		}
	}
}
