package com.lanbevio.servlet;

import static javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST;
import static javax.servlet.http.HttpServletResponse.SC_CREATED;
import static javax.servlet.http.HttpServletResponse.SC_MULTIPLE_CHOICES;
import static javax.servlet.http.HttpServletResponse.SC_SEE_OTHER;
import static javax.servlet.http.HttpServletResponse.SC_TEMPORARY_REDIRECT;

import com.lanbevio.util.Assert;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * An abstract base class for a {@link Target} that initiates a browser
 * redirect.
 */
public abstract class RedirectTarget extends Target {

    /** Internal constructor. */
    RedirectTarget(URI uri) {
        super(uri);
    }

    /** Internal constructor. */
    RedirectTarget(String uri) {
        super(uri);
    }

    /**
     * Creates a {@link RedirectTarget} instance of the appropriate type for a given target URI.
     * If <code>uri</code> represents an absolute URI, an {@link ExternalRedirectTarget} will be
     * returned; otherwise an {@link InternalRedirectTarget} will be returned.
     * @param uri an absolute or relative URI.
     * @return a {@link RedirectTarget} instance representing the target defined by
     * <code>uri</code>.
     * @throws IllegalArgumentException if <code>uri</code> contains syntax errors
     * as defined by {@link URI#create(String)}.
     */
    public static RedirectTarget create(String uri)
        throws IllegalArgumentException {
        // URI.create rejects malformed syntax with IllegalArgumentException, so a bad string fails
        // here before any target is built.
        URI target = URI.create(uri);
        return target.isAbsolute()
            ? new ExternalRedirectTarget(target)
            : new InternalRedirectTarget(target);
    }

    /**
     * Creates a {@link RedirectTarget} instance of the appropriate type for a given target URI
     * and query string parameters.
     * If <code>uri</code> represents an absolute URI, an {@link ExternalRedirectTarget} instance
     * will be returned; otherwise an {@link InternalRedirectTarget} instance will be returned.
     * <p><code>params</code> is an array defining the parameter names and values, in the form:
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * @param uri an absolute or relative URI.
     * @param params an array containing name/value pairs (see above).
     * @return a {@link RedirectTarget} instance representing the target defined by
     * <code>uri</code> and <code>params</code>.
     * @throws IllegalArgumentException if <code>uri</code> and/or <code>params</code>
     * contain syntax errors.
     */
    public static RedirectTarget create(String uri, Object[] params)
        throws IllegalArgumentException {
        // The parameters are appended and encoded before the absolute test, so they never change
        // which subclass is chosen.
        URI target = createURI(uri, params);
        return target.isAbsolute()
            ? new ExternalRedirectTarget(target)
            : new InternalRedirectTarget(target);
    }

    /**
     * Sets the HTTP status code.
     * @param status the status code to set.
     * @throws IllegalArgumentException if <code>status</code> is not a valid redirect
     * status code. Valid redirect codes are <em>3xx</em> and 201.
     */
    public void setStatus(int status) throws IllegalArgumentException {
        // Accepts 201 and 300 to 399 inclusive; 0, 200 or 404 are rejected, so a redirect never
        // carries a non-redirect code.
        Assert.argument(
            (status == SC_CREATED) || (status >= SC_MULTIPLE_CHOICES && status < SC_BAD_REQUEST),
            "Invalid status code for redirect");
        super.setStatus(status);
    }

    /**
     * {@inheritDoc} If the status is 307, or 0 for a request other than POST, a redirect is
     * sent. Otherwise the status is set (303 if it is 0) along with a <code>Location</code>
     * header.
     */
    public void commit(HandlerRequest request, HandlerResponse response,
                       ServletContext context) throws ServletException, IOException {
        // A status of 0 means none was set, and the method then picks a default from the request
        // method.
        int status = getStatus();
        String uri = getEncodedURI(request, response, context);
        // Headers are added before either branch, so they go out with both sendRedirect and the
        // manual Location response.
        addHeaders(response);
        // A POST with no status set skips sendRedirect and falls through to 303, so the browser
        // follows with a GET instead of repeating the POST.
        if (status == SC_TEMPORARY_REDIRECT
            || (status == 0) && !request.getMethod().equals("POST")) {
            HandlerUtils.logger.logp(
                Level.FINE, getClass().getName(), "commit", "Redirecting {0} to {1}",
                new Object[] { request.getRequestURI(), uri });
            response.sendRedirect(uri);
        } else {
            if (status == 0) {
                // 303 is chosen only for the POST case, because the first branch has already
                // handled 0 for every other method.
                status = SC_SEE_OTHER;
            }
            response.setStatus(status);
            HandlerUtils.logger.logp(
                Level.FINER, getClass().getName(), "commit",
                "Redirecting {0} to {1} ({2})",
                new Object[] { request.getRequestURI(), uri, new Integer(status) });
            if (uri.startsWith("/")) {
                uri = request.getServerURL().append(uri).toString();
            }
            response.addHeader("Location", uri);
        }
    }

    /**
     * Returns the URI to be used in the redirect. Subclasses implement this to encode
     * or preprocess the target URI.
     */
    abstract String getEncodedURI(HandlerRequest request, HandlerResponse response,
                                  ServletContext context);

}
