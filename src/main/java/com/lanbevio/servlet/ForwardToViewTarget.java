package com.lanbevio.servlet;

import com.lanbevio.util.Assert;

import javax.servlet.ServletRequest;

/**
 * ForwardTarget which forwards to a view that is located in the standard
 * location for views.
 */
public class ForwardToViewTarget
    extends ForwardTarget
{
    private final String _format;

    /**
     * Create a new ForwardToViewTarget with no default page.
     *
     * @param pageName the page name.
     */
    public ForwardToViewTarget(String pageName)
    {
        this(pageName, null, null);
    }

    /**
     * Create a new ForwardToViewTarget with a specified default page.
     *
     * @param pageName   the page name.
     * @param defaultURI the default page to forward to, if the current skin
     *                   doesn't have a mapping.
     */
    public ForwardToViewTarget(String pageName, String defaultURI)
    {
        this(pageName, defaultURI, null);
    }
   
    public ForwardToViewTarget(String pageName, String defaultURI, String format)
    {
    	super(pageName, defaultURI);
    	
    	_format = format;
    }

    @Override
    public final String getFormat(ServletRequest request)
    {
    	// A format given at construction wins over the request's format.
    	return _format != null ? _format : super.getFormat(request);
    }
    
    @Override
    public final String getPageName(ServletRequest request)
    {
        // The whole path is the view name, which validate keeps free of slashes.
        return getURI().getPath();
    }

    @Override
    void validate(String uri)
    {
        Assert.argument(!getURI().isAbsolute(),
                        "Attempt to create ForwardTarget with external URL");
        // A view name is a bare name such as "search"; any slash is refused.
        Assert.argument(uri.indexOf('/') == -1,
                        "Attempt to create ForwardToViewTarget with relative path");
    }
}
