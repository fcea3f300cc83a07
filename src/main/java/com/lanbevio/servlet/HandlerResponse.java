/*
 * Wraps a servlet response so URLs pass through a LinkFormatter before the container encodes them.
 * As with HandlerRequest, the first wrapper for a request stores itself as a request attribute and
 * has a null _delegate. Only that original wrapper formats URLs, while later wrappers pass them
 * straight to the wrapped response. The formatter comes from a request attribute, falls back to a
 * shared Linker, and is cached on first use.
 */
package com.lanbevio.servlet;

import com.lanbevio.util.Assert;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

@SuppressWarnings("deprecation")
public class HandlerResponse
    extends HttpServletResponseWrapper
{
    private static final String              ORIGINAL_RESPONSE = "servlet.HandlerResponse";
    
    private static final String              LINK_FORMATTER    = "servlet.LinkFormatter";
    private static final LinkFormatter DEFAULT_FORMATTER = new Linker();

    private final HttpServletResponse        _delegate;

    private final HandlerRequest       _request;
    private LinkFormatter                           _linkFormatter;

    // =========================================================================

    private HandlerResponse(HttpServletResponse response, HandlerRequest request, HandlerResponse original)
    {
        super(response);

        _request = request;

        if(original == null)
        {
            request.setAttributeQuietly(ORIGINAL_RESPONSE, this);

            _delegate  = null;
        }
        else
        {
            _delegate  = response;

            Assert.assertFalse(original._delegate == response,
                               "HttpServletResponse has already been wrapped");
        }
    }

    public static HandlerResponse getInstance(HttpServletResponse response, HandlerRequest request)
    {
        if(response instanceof HandlerResponse)
            return (HandlerResponse) response;

        HandlerResponse     original = (HandlerResponse) request.getAttribute(ORIGINAL_RESPONSE);   // can be NULL

        // The stored original is reused only when it wraps this exact response; otherwise a new
        // wrapper is built, and it becomes the original when none is stored.
        return (original == null || original.getResponse() != response) ? new HandlerResponse(response, request, original) : original;
    }

    // -------------------------------------------------------------------------

    public static LinkFormatter getDefaultLinkFormatter()
    {
        return DEFAULT_FORMATTER;
    }

    static LinkFormatter getLinkFormatter(HttpServletRequest request)
    {
        LinkFormatter   encoder = (LinkFormatter) request.getAttribute(LINK_FORMATTER);

        return encoder != null ? encoder : getDefaultLinkFormatter();
    }

    public LinkFormatter getLinkFormatter()
    {
        // Cached on first use, so if other code changes the request attribute afterwards, this
        // wrapper keeps the old formatter.
        if(_linkFormatter == null)
            _linkFormatter = getLinkFormatter(_request);
        
        return _linkFormatter;
    }

    public void setLinkFormatter(LinkFormatter encoder)
    {
        // A non-null cache means links may already have been formatted with the old formatter,
        // hence the warning; the new formatter is still stored in both the attribute and the
        // cache.
        if(_linkFormatter != null)
            HandlerUtils.logger.logp(Level.WARNING,
                                     getClass().getName(),
                                     "setLinkFormatter",
                                     "Link format set partway through request");

        _request.setAttribute(LINK_FORMATTER, encoder);
        _linkFormatter = encoder;
    }

    // ====== HttpServletResponse interface ====================================

    public String encodeUrl(String url)
    {
        return encodeURL(url);
    }

    public String encodeRedirectUrl(String url)
    {
        return encodeRedirectURL(url);
    }

    /**
     * Formats the URL with the link formatter (for the original response only)
     * before the wrapped response encodes it.
     */
    @Override
    public String encodeURL(String url)
    {
        // Wrappers with a _delegate skip the formatter and pass the URL straight to the wrapped
        // response's encodeURL.
        return super.encodeURL(_delegate == null ? getLinkFormatter().format(_request, this, url) : url);
    }

    @Override
    public String encodeRedirectURL(String url)
    {
        return super.encodeRedirectURL(_delegate == null ? getLinkFormatter().formatRedirect(_request, this, url) : url);
    }

    /**
     * Build a complete external URL based on a given URL.
     *
     * @param uri the URI.
     *
     * @return the corresponding external URL as a String.
     */
    public String encodeExternalRedirectURL(String uri)
    {
        StringBuffer    url = _request.getServerURL().append(_request.getContextPath())
                                                .append(encodeRedirectURL(uri));
        String          result = url.toString();

        HandlerUtils.logger.logp(Level.FINER,
                                 getClass().getName(),
                                 "encodeExternalRedirectURL",
                                 result);

        return result;
    }
}
