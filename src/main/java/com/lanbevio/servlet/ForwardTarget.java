package com.lanbevio.servlet;

import com.lanbevio.jsp.skins.Skin;
import com.lanbevio.jsp.skins.SkinUtils;
import com.lanbevio.util.Assert;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * This class is used informing Handlers that a forward to a page is required.
 */
public class ForwardTarget
    extends Target
{
    private final String _defaultURI;

    /**
     * Create a new ForwardTarget.
     *
     * @param uriWithinWebApp the target page URI (must be a fully qualified path
     * starting with a slash).
     */
    public ForwardTarget(URI uriWithinWebApp)
        throws IllegalArgumentException
    {
        super(uriWithinWebApp);
        validate(toString());
        _defaultURI = getDefaultURI();
    }

    /**
     * Create a new ForwardTarget.
     *
     * @param uriWithinWebApp the target page name (must be a fully qualified path
     * starting with a slash).
     */
    public ForwardTarget(String uriWithinWebApp)
    {
        super(uriWithinWebApp);
        validate(uriWithinWebApp);
        _defaultURI = getDefaultURI();
    }

    /**
     * Construct with a default page.
     */
    ForwardTarget(URI uriWithinWebApp, String defaultURI)
        throws IllegalArgumentException
    {
        super(uriWithinWebApp);
        // The String is checked as the parsed URI prints, so both constructors validate the same
        // text.
        validate(toString());
        _defaultURI = defaultURI;
    }

    ForwardTarget(String uriWithinWebApp, String defaultURI)
        throws IllegalArgumentException
    {
        super(uriWithinWebApp);
        validate(toString());
        _defaultURI = defaultURI;
    }

    public ForwardTarget(String uriWithinWebApp, Object[] params)
        throws IllegalArgumentException, HandlerRuntimeException
    {
        this(createURI(uriWithinWebApp, params));
    }

    /**
     * Commit any changes made by the Handler and perform a forward
     * to the target page.
     */
    public void commit(HandlerRequest original, HandlerResponse response, ServletContext context)
        throws ServletException, IOException
    {
        // The URL is resolved before super.commit so that the skin lookup sees the request as the
        // handler left it.
        String  url           = getEncodedURI(original, context);

        HandlerUtils.logger.logp(Level.FINE,
                                 getClass().getName(),
                                 "commit",
                                 "Forwarding {0} to {1}",
                                 new Object[] { original.getRequestURI(), url });

        super.commit(original, response, context);

        original.getRequestDispatcher(url).forward(original, response);
    }

    /**
     * Returns the URI of the target page. This method may be overridden
     * to generate the URL based on the contents of the request.
     */
    @Override
    public String getTargetURI(HandlerRequest original, ServletContext context)
    {
        Skin    skin    = SkinUtils.getSkin(original, context);
        String  pageURI = skin.getBody(getPageName(original), getFormat(original), _defaultURI);

        // Any query on the target URI is carried over onto the page chosen by the skin.
        return getURI().getQuery() == null ? pageURI : (pageURI + '?' + getURI().getQuery());
    }

    String getEncodedURI(HandlerRequest request, ServletContext context)
    {
        return getTargetURI(request, context);
    }

    String getDefaultURI()
    {
        // removes .jsp, e.g. "/tickets.jsp" -> "tickets"

        String path = getURI().getPath();

        // "/tickets.jsp" becomes "tickets"; any other path, such as "/a/b.do", is kept whole.
        return (path.startsWith("/")  &&  path.endsWith(".jsp")) ? path.substring(1, path.length() - 4) : path;
    }

    /**
     * Returns the format to use when mapping the target page to the estate.
     * May be overridden to provide a set of conditional formats depending on
     * the contents of the page.
     */
    public String getFormat(ServletRequest request)
    {
    	return SkinUtils.getFormat(request);
    }

    /**
     * Returns the name of the page to use when mapping the target page to the
     * estate. May be overridden to provide a set of conditional names depending
     * on the contents of the page. By default, the name is derived from the
     * URI of this target.
     */
    public String getPageName(ServletRequest request)
    {
        return SkinUtils.getPageName(toString());
    }

    void validate(String uri)
        throws IllegalArgumentException
    {
        Assert.argument(!getURI().isAbsolute(),
                        "Attempt to create ForwardTarget with external URL");
        // Only paths from the web app root are allowed, as request dispatching is relative to it
        // otherwise.
        Assert.argument(uri.startsWith("/"),
                        "Attempt to create ForwardTarget with page relative URL");
    }
}
