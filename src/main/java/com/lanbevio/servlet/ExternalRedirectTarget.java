/*
 * Redirect target whose encoded URI is just getTargetURI from the base class, with the response
 * left unused; the constructor taking params first builds the URI through createURI.
 */
package com.lanbevio.servlet;

import java.net.URI;

import javax.servlet.ServletContext;

public class ExternalRedirectTarget
    extends RedirectTarget
{
    public ExternalRedirectTarget(URI uri)
    {
        super(uri);
    }

    public ExternalRedirectTarget(String uri)
    {
        super(uri);
    }

    public ExternalRedirectTarget(String uri, Object[] params)
        throws HandlerRuntimeException
    {
        this(createURI(uri, params));
    }

    String getEncodedURI(HandlerRequest original, HandlerResponse response, ServletContext context)
    {
        return getTargetURI(original, context);
    }
}
