package com.lanbevio.servlet;

import com.lanbevio.util.Assert;

import java.net.URI;

import javax.servlet.ServletContext;

/**
 * Represents an internal (wrt web app) target which masquerades as a valid URL in the client.
 *
**/
public class InternalRedirectTarget extends RedirectTarget {

    /**
     * See {@link RedirectTarget#RedirectTarget(URI)}.
     *
     * @param uriWithinWebApp
     * @throws IllegalArgumentException if constructor could not succeed.
    **/
    public InternalRedirectTarget(URI uriWithinWebApp) throws IllegalArgumentException {
        super(uriWithinWebApp);
        // Only relative URIs are accepted, so the redirect stays inside this web app.
        Assert.argument(!getURI().isAbsolute(),"Attempt to create InternalRedirectTarget with external URL");
    }

    /**
     * See {@link #InternalRedirectTarget(URI uriWithinWebApp)}
     *
     * @param uriWithinWebApp
     * @throws IllegalArgumentException if constructor could not succeed.
     * @throws NullPointerException if uriWithinWebApp is null.
    **/
    public InternalRedirectTarget(String uriWithinWebApp) throws IllegalArgumentException {
        super(uriWithinWebApp);
        Assert.argument(!getURI().isAbsolute(),"Attempt to create ForwardTarget with external URL");
        // The path must start with "/", so "a/b" is rejected and "/a/b" is accepted.
        Assert.argument(uriWithinWebApp.startsWith("/"),"Attempt to create ForwardTarget with page relative URL");

    }

    /**
     * See {@link #InternalRedirectTarget(URI)}
     *
     * @param uriWithinWebApp
     * @param params
     * @throws HandlerRuntimeException
     * @throws NullPointerException if uriWithinWebApp is null.
    **/
    public InternalRedirectTarget(String uriWithinWebApp, Object[] params) throws HandlerRuntimeException {
        // This constructor does not check that the URI is relative or starts with "/".
        super(Target.createURI(uriWithinWebApp,params));
    }

    String getEncodedURI(HandlerRequest request, HandlerResponse response, ServletContext context) {
        // The context path is prepended outside encodeRedirectURL, so the target URI must not
        // already contain it.
        return request.getContextPath() + response.encodeRedirectURL(getTargetURI(request,context));
    }
}
