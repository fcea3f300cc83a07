/*
 * Forward target that dispatches to another handler path instead of a skin page. Both the target
 * URI and the default URI are this target's own ASCII URI string. Only the encoded form changes,
 * passing through Linker.encode with the original request, while construction and validation are
 * inherited from ForwardTarget.
 */
package com.lanbevio.servlet;

import java.net.URI;

import javax.servlet.ServletContext;

public class ForwardToHandlerTarget
    extends ForwardTarget
{
    public ForwardToHandlerTarget(URI uriWithinWebApp)
    {
        super(uriWithinWebApp);
    }

    public ForwardToHandlerTarget(String uriWithinWebApp)
    {
        super(uriWithinWebApp);
    }

    public ForwardToHandlerTarget(String uriWithinWebApp, Object[] params)
        throws HandlerRuntimeException

    {
        super(uriWithinWebApp, params);
    }

    @Override
    public String getTargetURI(HandlerRequest request, ServletContext context)
    {
        return toASCIIString();
    }

    @Override
    String getEncodedURI(HandlerRequest original, ServletContext context)
    {
        return Linker.encode(original, getTargetURI(original, context), null);
    }

    @Override
    String getDefaultURI()
    {
        return toASCIIString();
    }
}
