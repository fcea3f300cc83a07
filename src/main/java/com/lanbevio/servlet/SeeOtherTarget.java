package com.lanbevio.servlet;

import static javax.servlet.http.HttpServletResponse.SC_SEE_OTHER;

import java.net.URI;

/**
 * A {@link Target} that redirects to a servlet, JSP or static resource that is local
 * to the web application.
 * <p>A {@code SeeOtherTarget} is like an {@link InternalRedirectTarget}, except that the browser
 * is always redirected for any {@linkplain javax.servlet.http.HttpServletRequest#getMethod()
 * request method}, and the HTTP status code returned is always {@value
 * javax.servlet.http.HttpServletResponse#SC_SEE_OTHER}. Useful for forcing a GET request
 * in the event that the originating request was POST or PUT.
 * @see InternalRedirectTarget
 * @see ExternalRedirectTarget
 */
public class SeeOtherTarget extends InternalRedirectTarget {

    /** {@inheritDoc} Sets HTTP status to {@value javax.servlet.http.HttpServletResponse#SC_SEE_OTHER}. */
    public SeeOtherTarget(URI uriWithinWebApp) {
        super(uriWithinWebApp);
        // The status is set after super(), so it goes through the RedirectTarget check and
        // replaces whatever status the parent constructor left.
        setStatus(SC_SEE_OTHER);
    }

    /** {@inheritDoc} Sets HTTP status to {@value javax.servlet.http.HttpServletResponse#SC_SEE_OTHER}. */
    public SeeOtherTarget(String location) {
        super(location);
        // Same as the URI constructor; without this the status stays 0 and commit would pick a
        // method-dependent redirect.
        setStatus(SC_SEE_OTHER);
    }

    /** {@inheritDoc} Sets HTTP status to {@value javax.servlet.http.HttpServletResponse#SC_SEE_OTHER}. */
    public SeeOtherTarget(String uriWithinWebApp, Object[] params) throws HandlerRuntimeException {
        super(uriWithinWebApp, params);
        // Parameters are already appended by super(), so only the status changes here.
        setStatus(SC_SEE_OTHER);
    }

}
