package com.lanbevio.servlet;

import com.lanbevio.util.ImpossibleException;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The result of a request to a {@link Handler}, indicating the target to which
 * the response is directed.
 * <p>This class holds a {@link java.net.URI URI}, and provides various methods
 * for creating and modifying query strings.
 * The {@link #toASCIIString()} method returns the ASCII encoding of the
 * target URI and can be used when generating HTTP headers.
 * @see HandlerResponse
 * @see RedirectTarget
 * @see WriterTarget
 */
public abstract class Target implements Serializable, Cloneable {
    /** Serialization version identifier. */
    private static final long serialVersionUID = 1L;

    /** The target URI. */
    private URI _uri;

    /** Holds the response statusCode for this target. */
    private int statusCode = 0;

    /** The cached ASCII string. */
    private transient volatile String _asciiString;

    /** Response headers to be transmitted if required. */
    private Map<String, String> headers;

    /**
     * Shared by all targets; the logger is static, so it is not serialized with the target.
     */
    private static Logger log = Logger.getLogger("com.lanbevio.servlet");

    /** Creates a target with no URI. */
    Target() { _uri = null; }

    /** Internal constructor. */
    Target(URI uri) {
        _uri = uri;
    }

    /** Internal constructor. */
    Target(String uri) {
        // Malformed strings throw IllegalArgumentException from URI.create.
        _uri = URI.create(uri);
    }

    /**
     * Sets the headers to be transmitted with this target.
     */
    public final void setHeaders(Map<String, String> headers) {
        // The map is stored by reference, so later changes by the caller show up when the headers
        // are added.
        this.headers = headers;
    }

    /**
     * Sets the HTTP status code to be transmitted when this target is "committed".
     * @param status the HTTP status code to send in the response.
     * @see #commit(HttpServletRequest,HttpServletResponse)
     */
    public void setStatus(int status) {
        this.statusCode = status;
    }

    /** Returns the HTTP status code. */
    protected final int getStatus() {
        return statusCode;
    }

    /** Returns the target URI. */
    public final URI getURI() {
        return _uri;
    }

    /**
     * Returns the URI to be published to the HTTP client (in the text of the
     * response). The {@link ServletContext} can be used to translate a local
     * URI to an external one.
     * <p>This implementation simply returns the {@link #toASCIIString() ASCII string}
     * encoding of the URI. Subclasses can override this method to provide an
     * alternative URI.
     */
    public String getTargetURI(HandlerRequest request, ServletContext context) {
        return toASCIIString();
    }

    /**
     * Returns the ASCII encoding of this URI, cached after the first call.
     * @see URI#toASCIIString()
     */
    synchronized String toASCIIString() {
        if (_asciiString == null) {
            // The field is volatile and the method synchronized, so the lazily cached value is
            // safe to read across threads; it is null after deserialisation, since the field is
            // transient.
            _asciiString = _uri.toASCIIString();
        }
        return _asciiString;
    }

    /**
     * Returns a string representing the unencoded URI.
     * @see #toASCIIString()
     * @see URI#toString()
     */
    public String toString() {
        return _uri.toString();
    }

    public int hashCode() {
        // Throws NullPointerException for a target built with no URI, as WriterTarget is.
        return _uri.hashCode();
    }

    /**
     * Tests this target for equality with another object.
     * @param anotherObj the object to compare with.
     * @return <code>true</code> if <code>anotherObj</code> is another instance of
     * the same {@link Target} subclass with an equal URI.
     */
    public boolean equals(Object anotherObj) {
        if (this == anotherObj) {
            return true;
        }
        // Comparing exact classes keeps equality symmetric, so a SeeOtherTarget never equals an
        // InternalRedirectTarget with the same URI.
        if (anotherObj == null || getClass() != anotherObj.getClass()) {
            return false;
        }
        Target another = (Target) anotherObj;
        // Status and headers are ignored, so two targets with different codes can be equal.
        return getURI().equals(another.getURI());
    }

    /**
     * Commits this target by returning control to the servlet container.
     * <p>The default implementation sets the HTTP status code (if non-zero) and the
     * headers, without writing anything to the response object. Subclasses should
     * override to generate output, return control to the container etc.
     * @param request the current request instance.
     * @param response the current response instance.
     * @param context the servlet context.
     */
    public void commit(HandlerRequest request, HandlerResponse response,
                       ServletContext context) throws ServletException, IOException {
        if (statusCode != 0) response.setStatus(statusCode);
        addHeaders(response);
    }

    /**
     * Commits this target by returning control to the servlet container.
     * @param request the current <code>HttpServletRequest</code> instance.
     * @param response the current <code>HttpServletResponse</code> instance.
     * @see #commit(HandlerRequest,HandlerResponse,javax.servlet.ServletContext)
     */
    public final void commit(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        HandlerRequest handlerRequest = HandlerRequest.getInstance(request);
        HandlerResponse handlerResponse = HandlerResponse.getInstance(response, handlerRequest);
        // The context passed on is null, so subclasses committed this way must not rely on it.
        commit(handlerRequest, handlerResponse, null);
    }

    /** Transfers headers to a HandlerResponse instance. */
    public final void addHeaders(HandlerResponse response) {
        if (headers != null) {
            for (String name : headers.keySet()) {
                response.addHeader(name, headers.get(name));
            }
        }
    }

    /**
     * Helper method that creates a URI by appending the supplied list
     * of query string parameters.
     * @param uri the base URI.
     * @param params an array containing query string name/value pairs in the form
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * If any <i>value</i> is <code>null</code>, the parameter is omitted from the
     * query string.
     * @see #addParameters(String)
     * @see #removeParameter(StringBuffer, String)
     */
    public static URI createURI(String uri, Object[] params)
        throws IllegalArgumentException {
        try {
            StringBuffer buffer = addParameters(new StringBuffer(uri), params);
            return URI.create(buffer.toString());
        }
        catch (IllegalArgumentException e) {
            log.throwing( "Target", "createURI", e);
            throw e;
        }
    }

    /**
     * Creates a {@code Target} instance having the same HTTP status code and headers
     * as <code>this</code>, with queryString parameters appended to the URI.
     * Returns <code>this</code> if no parameters are supplied.
     * @see #createURI(String,Object[])
     */
    public Target addParameters(Object[] params)
        throws IllegalArgumentException, ClassCastException {
        if (params == null || params.length == 0) return this;

        try {
            // The shallow clone shares the headers map with this target.
            Target clone = (Target) clone();
            StringBuffer uri = addParameters(new StringBuffer(_uri.toString()), params);
            clone._uri = new URI(uri.toString());
            // The clone copied the cached string of the old URI, so it must be cleared here or
            // toASCIIString would return the stale value.
            clone._asciiString = null;
            return clone;
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                "Invalid target parameters; " + e.getMessage());
        }
        catch (CloneNotSupportedException e) {
            throw new ImpossibleException(e);
        }
    }

    /**
     * Helper method that appends an array of parameters to the supplied
     * string buffer, adding the first parameter with a '?' if no parameters
     * already exist. Any <code>null</code> values are omitted.
     * @param buffer the buffer to append to.
     * @param params an array containing query string name/value pairs in the form
     * <pre>
     * new Object[] { "<i>name1</i>", "<i>value1</i>", <i>...</i>, "<i>nameN</i>", "<i>valueN</i>" };
     * </pre>
     * @throws IllegalArgumentException if <code>params</code> contains an
     * odd number of <code>Object</code>s.
     * @throws ClassCastException if <code>params</code> contains a name that
     * is not a <code>String</code> instance.
     */
    public static StringBuffer addParameters(StringBuffer buffer, Object[] params)
        throws IllegalArgumentException, ClassCastException {
        log.entering("Target", "addParameters");
        if (params != null) {
            try {
                // Fails before anything is appended, so the buffer is unchanged when the count is
                // odd.
                if (params.length % 2 != 0) {
                    throw new IllegalArgumentException(
                        "invalid query string array - odd No of params: " + params.length);
                }
                // "/a" with x=1 gives "/a?x=1"; "/a?y=2" with x=1 gives "/a?y=2&x=1".
                char prefix = (buffer.indexOf("?") == -1) ? '?' : '&';
                for (int i = 0; i < params.length; ) {
                    // Names are appended without encoding; only values are URL-encoded.
                    String name = (String) params[i++];
                    Object value = params[i++];
                    // A pair with a null value is skipped and does not use up the '?' prefix.
                    if (value != null) {
                        buffer.append(prefix).append(name).append('=').
                            append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                        prefix = '&';
                    }
                }
            }
            catch (UnsupportedEncodingException e) {
                log.throwing( "Target", "addParameters", e);
                // UTF-8 is always supported by the JVM, so this branch cannot be reached.
                throw new ImpossibleException(e);
            }
        }
        return buffer;
    }

    /**
     * Helper method that appends a string of name=value params to the specified
     * buffer, adding a leading <code>'?'</code> if no query string exists.
     * @param buffer the URI to append the query string to; it is modified in place.
     * @param queryString the query string to append.
     * @return <code>buffer</code> with the query string appended.
     */
    public static StringBuffer addParameters(StringBuffer buffer, String queryString) {
        if (queryString != null && queryString.length() != 0) {
            buffer.append((buffer.indexOf("?") == -1) ? '?' : '&');
            buffer.append(queryString);
        }
        return buffer;
    }

    /**
     * Creates a new {@link Target} having the same HTTP status code
     * and headers as <code>this</code>, with a query string appended to
     * the URI.
     */
    public Target addParameters(String queryString) {
        try {
            Target clone = (Target) clone();
            StringBuffer uri = addParameters(new StringBuffer(_uri.toString()), queryString);
            clone._uri = new URI(uri.toString());
            clone._asciiString = null;
            return clone;
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                "Invalid query string parameters; " + e.getMessage());
        }
        catch (CloneNotSupportedException e) {
            throw new ImpossibleException(e);
        }
    }

    /**
     * Removes a named parameter from a query string. The first query string entry
     * that starts with <code>parameterName</code> is removed.
     * @param buffer the URI to remove the named query parameter from.
     * @param parameterName the name of the parameter to remove.
     * @return <code>buffer</code> with the first occurrence of
     * <code>parameterName</code> removed (if present).
     */
    public static StringBuffer removeParameter(StringBuffer buffer, String parameterName) {
        int i = buffer.indexOf("?");
        while (i != -1) {
            i++;
            int next = buffer.indexOf("&", i);
            // This is a prefix match, so removing "id" also removes an entry named "idx" if it
            // comes first.
            if (buffer.indexOf(parameterName, i) != i) {
                i = next;
            }
            else {
                if (next != -1) {
                    // Takes the trailing '&' with the entry, so "?a=1&b=2" minus a gives "?b=2".
                    next++;
                }
                else {
                    next = buffer.length();    // last parameter: also remove the preceding separator
                    // Steps back over the '?' or '&' before the last entry, so "?a=1" minus a
                    // leaves no stray '?'.
                    i--;
                }
                buffer.replace(i, next, "");
                break;
            }
        }
        return buffer;
    }

    /**
     * A wrapper for {@link #removeParameter(StringBuffer, String)} that
     * accepts a plain string instead.
     */
    public static StringBuffer removeParam(String parameterName, String url) {
        // The argument order is reversed relative to removeParameter.
        return removeParameter(new StringBuffer(url), parameterName);
    }

}
