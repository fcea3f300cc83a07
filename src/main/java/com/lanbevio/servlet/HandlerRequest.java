/*
 * Wraps a servlet request so handlers see trimmed parameters, required-value lookups, server URL
 * builders, remote-address parsing and referrer filtering. The first wrapper built for a request
 * stores itself and its handler path as request attributes. Later wrappers keep the request they
 * wrap as _delegate and point back to that first one as the original. getInstance and getOriginal
 * route creation through these attributes. setServletPathLength moves the split between servlet
 * path and path info, which getServletPath and getPathInfo then follow.
 */
package com.lanbevio.servlet;

import com.lanbevio.util.Assert;
import com.lanbevio.util.ObjectUtils;
import com.lanbevio.util.StringUtils;
import com.lanbevio.util.ValidationException;
import com.lanbevio.util.http.ServletRequestAttributes;
import com.lanbevio.util.net.InetAddresses;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.jsp.ErrorData;

/**
 * Wraps an <code>HttpServletRequest</code> and provides additional
 * functionality to understand the request within the portal context.
 * The first wrapper created for a request is stored in the request's
 * attributes as the original request.
 */
public class HandlerRequest
    extends HttpServletRequestWrapper
    implements ServletRequestAttributes
{
	
	
    /**
     * Attribute keys under which the original wrapper stores itself and its handler path;
     * getInstance, getOriginal and getOriginalPath read them back.
     */
    private static final String ORIGINAL_REQUEST     = "servlet.HandlerRequest";
    private static final String ORIGINAL_PATH     = "servlet.HandlerRequest.path";
    
    /**
     * Null for the original wrapper and the wrapped request for every later one; setAttribute
     * logging and the check in getInstance both test it.
     */
    private final HttpServletRequest        _delegate;

    
    /**
     * Number of servlet-path characters to keep: -1 uses the container's split unchanged, and 0
     * moves the whole servlet path into path info.
     */
    private int                             pathIndex      = -1;

    // =========================================================================

    /**
     * Create a new handler request.
     */
    private HandlerRequest(HttpServletRequest request, HandlerRequest original)
    {
        super(request);

        if(original == null)
        {
            _delegate = null;

            // Stored quietly so these writes skip FINER logging; the path is computed while
            // pathIndex is still -1, so it reflects the container's own split.
            setAttributeQuietly(ORIGINAL_REQUEST, this);
            setAttributeQuietly(ORIGINAL_PATH, getHandlerPath());
        }
        else
        {
            _delegate = request;

            // Fails if the stored original already delegates to this same request object.
            Assert.assertFalse(original._delegate == request,
                               "HttpServletRequest has already been wrapped");
        }
    }

    public static HandlerRequest getInstance(HttpServletRequest request)
    {
        if(request instanceof HandlerRequest)
            return (HandlerRequest) request;

        HandlerRequest  original = (HandlerRequest) request.getAttribute(ORIGINAL_REQUEST);    // can be NULL

        // A null attribute means no original yet, so the new wrapper becomes the original;
        // otherwise the stored original is returned only when its _delegate is this request, and a
        // new non-original wrapper is built if not.
        return (original == null || original._delegate != request) ? new HandlerRequest(request, original) : original;
    }

    /**
     * Retrieves the original HandlerRequest associated with the HttpServletRequest.
     * <p>
     * If the HttpServletRequest is not already wrapped, a new HandlerRequest
     * will be created for the request.
     *
     * @param request the servlet request
     *
     * @return the HandlerRequest.
     */
    public static HandlerRequest getOriginal(HttpServletRequest request)
    {
        HandlerRequest  original = (HandlerRequest) request.getAttribute(ORIGINAL_REQUEST);

        // Falls back to getInstance, which for a plain request with no stored original creates the
        // original wrapper and stores it.
        return (original == null ? getInstance(request) : original);
    }

    // --------------------------------------------------------------------------

    /**
     * Return the original handler request for this one. This method will
     * return this instance if there is no matching handler request.
     * <p>
     * Unlike getOriginal, if there is no original request this method
     * will not wrap the current request and store the wrapper in the
     * request's attributes.
     *
     * @return the HandlerRequest
     */
    public HandlerRequest getOriginalRequest()
    {
        // Passing this means getInstance hands back this instance itself when no original is
        // stored, because it is already a HandlerRequest.
        return getOriginal(this);
    }

    /**
     * Constructs a URL from the original requests's URL including/excluding
     * the query string
     *
     * @param addQueryString if true, add the query string to the URL
     *
     * @return the constructed URL.
     */
    public String getOriginalRequestURL(boolean addQueryString)
    {
        HandlerRequest  orig       = getOriginalRequest();
        StringBuffer    buffer     = orig.getRequestURL();
        if(addQueryString  &&  orig.getQueryString() != null)
            buffer.append('?').append(orig.getQueryString());
        return buffer.toString();
    }

    public boolean isChecked(String checkboxName)
    {
        String  parameterValue = getParameter(checkboxName);

        // Only a present, non-empty value counts as checked, so an empty submitted value reads as
        // unchecked.
        return parameterValue != null  &&  parameterValue.length() != 0;
    }

    public final Object getRequiredAttribute(String name)
        throws InvalidRequestException
    {
        Object  attribute = getAttribute(name);

        if(attribute != null)
            return attribute;
        else
            throw new InvalidRequestException(this, "required attribute [" + name + "] not found", name);
    }

    @Override
    public String getParameter(String parameterName)
    {
        // Every parameter read through this wrapper, including getRequiredParameter and isChecked,
        // sees the value after StringUtils.trim.
        return StringUtils.trim(super.getParameter(parameterName));
    }

    public final String getRequiredParameter(String name)
        throws InvalidRequestException
    {
        // Goes through the trimming getParameter; only a null result throws, and the exception
        // carries the parameter name.
        String  value = getParameter(name);

        if(value != null)
            return value;
        else
            throw new InvalidRequestException(this, "required parameter [" + name + "] not found", name);
    }

    /**
     * Set the attributes within the request.
     *
     * @param name the name of request attribute.
     * @param value the value to associate with the attribute.
     */
    @Override
    public void setAttribute(String name, Object value)
    {
        super.setAttribute(name, value);

        // Only the original wrapper (_delegate null) logs at FINER; later wrappers set attributes
        // silently.
        if(HandlerUtils.logger.isLoggable(Level.FINER)  &&  _delegate == null)
            HandlerUtils.logger.logp(Level.FINER,
                                     getClass().getName(),
                                     "setAttribute",
                                     "SET {0} = {1}",
                                     new Object[] { name, value });
    }

    /**
     * Skips the FINER logging in setAttribute; the constructors of this class and HandlerResponse
     * use it for their own bookkeeping attributes.
     */
    public void setAttributeQuietly(String name, Object value)
    {
        super.setAttribute(name, value);
    }

    /**
     * Save the attribute to the request. The value stored is the non-null
     * string form of <code>nullableObject</code>.
     *
     * @param name the name of request attribute.
     * @param nullableObject the value to associate with the attribute
     *  (this can be null).
     */
    public void setStringAttribute(String name, Object nullableObject)
    {
        // A null name fails the assertion before anything is stored.
        Assert.object(name, "missing attribute name");
        setAttribute(name, ObjectUtils.toNonNullString(nullableObject));
    }

    public static void setErrorData(ServletRequest request, ErrorData error)
    {
        // Copies the ErrorData into the standard javax.servlet.error.* attributes; the throwable
        // must be non-null because its class and message are read.
        request.setAttribute("javax.servlet.error.status_code", new Integer(error.getStatusCode()));
        request.setAttribute("javax.servlet.error.exception_type", error.getThrowable().getClass());
        request.setAttribute("javax.servlet.error.message", error.getThrowable().getMessage());
        request.setAttribute("javax.servlet.error.request_uri", error.getRequestURI());
        request.setAttribute("javax.servlet.error.servlet_name", error.getServletName());
        request.setAttribute("javax.servlet.error.exception", error.getThrowable());
    }

    public void setErrorData(ErrorData error)
    {
        setErrorData(this, error);
    }

    @Override
    public String getServletPath()
    {
        // Example: servlet path /shop/cart with pathIndex 5 gives servlet path /shop and path info
        // /cart; with 0 the servlet path is empty and path info is /shop/cart.
        switch(pathIndex)
        {
            case -1:
                return super.getServletPath();

            case 0:
                return "";

            default:
                return super.getServletPath().substring(0, pathIndex);
        }
    }

    @Override
    public String getPathInfo()
    {
        // Once pathIndex is set, the container's own path info is dropped and path info is rebuilt
        // only from the tail of the servlet path.
        switch(pathIndex)
        {
            case -1:
                return super.getPathInfo();

            case 0:
                return super.getServletPath();

            default:
                return super.getServletPath().substring(pathIndex);
        }
    }

    // =========================================================================

    public final StringBuffer getServerURL()
    {
        StringBuffer    url  = new StringBuffer(getScheme()).append("://")
                                                    .append(getServerName());
        int             port = getServerPort();

        if(port > 0  &&  port != 80  &&  port != 443)
            url.append(':').append(port);

        return url;
    }

    final public StringBuffer getSecureServerURL()
    {
        StringBuffer    url = getServerURL();

        if(getScheme().equals("http"))
            url.insert(4, 's');

        return url;
    }

    final public StringBuffer getNonSecureServerURL()
    {
        StringBuffer    url = getServerURL();

        if(getScheme().equals("https"))
            url.deleteCharAt(4);

        return url;
    }

    private String getHandlerPath()
    {
        // Builds servlet path plus path info, then cuts a trailing portal name; for example, /app
        // plus /page/acme with portal acme becomes /app/page/.
        StringBuffer    path = new StringBuffer(getServletPath());

        if(getPathInfo() != null)
        {
            path.append(getPathInfo());

            // strip a trailing portal name from the path
            String  portalName = Linker.getPortalName(this, true);

            if(portalName != null)
            {
                // The search starts one character before a trailing name would begin, so only a
                // match at the very end is found, and it is removed along with everything after
                // it.
                int     lastPortal = path.indexOf(portalName, path.length() - portalName.length() - 1);

                if(lastPortal != -1)
                    path.delete(lastPortal, path.length());
            }
        }

        return path.toString();
    }

    public URI getTargetURI()
        throws InvalidRequestException
    {
        return createURI(getHandlerPath(), "getTargetURI");
    }

    public URI getExternalURI()
        throws InvalidRequestException
    {
        return createURI(getRequestURL().toString(), "getExternalURI");
    }

    public String getOriginalPath()
        throws InvalidRequestException
    {
        // Returns the handler path the original wrapper stored when it was built; throws
        // InvalidRequestException if the attribute is absent.
        return (String) getRequiredAttribute(ORIGINAL_PATH);
    }

    private URI createURI(String string, String method)
        throws InvalidRequestException
    {
        // The current query string is appended after '?', so a parse failure can come from either
        // part; the failure is logged at INFO and rethrown as InvalidRequestException.
        if(getQueryString() != null)
            string += "?" + getQueryString();
        try
        {
            return new URI(string);
        }
        catch(URISyntaxException e)
        {
            HandlerUtils.logger.logp(Level.INFO,
                                     getClass().getName(),
                                     method,
                                     "Invalid request URI: {0}",
                                     string);
            throw new InvalidRequestException(this,
                                              "Invalid request URI: " + string,
                                              e);
        }
    }

    /**
     * Returns the IPv4 remote address as bytes; the IPv6 loopback address
     * is mapped to 127.0.0.1.
     */
    public byte[] getRemoteAddress()
        throws InvalidRequestException
    {
        try
        {
            StringTokenizer remoteAddress = new StringTokenizer(getRemoteAddr(), ".");
            byte[]          ip            = new byte[4];

            // Too few tokens throw NoSuchElementException and non-numeric ones
            // NumberFormatException; these, like the extra-token ValidationException, all reach
            // the catch below.
            for(int n = 0; n < 4; ++n)
                ip[n] = (byte) Integer.parseInt(remoteAddress.nextToken());

            if(remoteAddress.hasMoreTokens())
                throw new ValidationException("too many tokens for IPv4");
            return ip;
        }
        catch(Exception e)
        {
            if("0:0:0:0:0:0:0:1%0".equals(getRemoteAddr()))
                return new byte[]{ 127, 0, 0, 1 };
            else
                throw new InvalidRequestException(this,
                                                  "invalid remote address: " + getRemoteAddr(),
                                                  e.getMessage());
        }
    }

    public InetAddress getRemoteInetAddress()
        throws InvalidRequestException
    {
        try
        {
            // An IllegalArgumentException from InetAddresses.parse is rethrown as
            // InvalidRequestException naming the address.
            return InetAddresses.parse(getRemoteAddr());
        }
        catch(IllegalArgumentException e)
        {
            throw new InvalidRequestException(this,
                                              "invalid remote address: " + getRemoteAddr(),
                                              e.getMessage());
        }
    }

    public String getUserAgent(HttpServletRequest request)
    {
        return getHeader("User-Agent");
    }

    /**
     * Returns the referring page taken from the referer header.
     *
     * @return the referring page, or <code>null</code> if the referrer was from an
     *         internal page, or if the real referrer could not be determined.
     */
    public URI getExternalReferrer()
    {
        // Splits the header at its first colon into scheme and scheme-specific part, cutting any
        // fragment at '#', and lets the three-argument URI constructor quote illegal characters.
        String  header = getHeader("referer");
        URI     uri    = null;

        try
        {
            if(header != null)
            {
                int     index = header.indexOf(':');

                // A header with no colon leaves uri null, so null is returned.
                if(index != -1)
                {
                    int     fragmentIndex      = header.indexOf("#");
                    String  scheme             = header.substring(0, index);
                    String  fragment           = (fragmentIndex != -1 ? header.substring(fragmentIndex + 1) : null);
                    String  schemeSpecificPart = header.substring(index + 1, (fragmentIndex != -1 ? fragmentIndex : header.length()));

                    uri = new URI(scheme, schemeSpecificPart, fragment);
                }
            }
        }
        catch(URISyntaxException e)
        {
            // retry without the query string
            try
            {
                // On a parse failure, everything from the first '?' onward, including any
                // fragment, is dropped and parsing is retried; without a '?' the result stays
                // null.
                int     qsIndex = header.indexOf('?');

                if(qsIndex != -1)
                {
                    String  adjustedHeader = header.substring(0, qsIndex);
                    int     index  = header.indexOf(':');

                    if(index != -1)
                    {
                        int     fragmentIndex      = adjustedHeader.indexOf("#");
                        String  scheme             = adjustedHeader.substring(0, index);
                        String  fragment           = (fragmentIndex != -1 ? adjustedHeader.substring(fragmentIndex + 1) : null);
                        String  schemeSpecificPart = adjustedHeader.substring(index + 1, (fragmentIndex != -1 ? fragmentIndex : adjustedHeader.length()));

                        uri = new URI(scheme, schemeSpecificPart, fragment);

                        HandlerUtils.logger.logp(Level.INFO,
                                                 getClass().getName(),
                                                 "getReferrer",
                                                 "Referrer header contains invalid query string: {0}",
                                                 header);
                    }
                }
            }
            catch(URISyntaxException impossible) { }

            // This INFO message is logged after any first parse failure, even when the retry
            // succeeds.
            HandlerUtils.logger.logp(Level.INFO,
                                     getClass().getName(),
                                     "getReferrer",
                                     "Referrer header contains invalid URL: {0}",
                                     header);
        }

        // Relative referrers and those under this server and context path are discarded, so only
        // outside referrers are returned.
        if(uri != null  &&  isInternalURI(uri))
        {
            HandlerUtils.logger.logp(Level.FINEST,
                                     getClass().getName(),
                                     "getReferrer",
                                     "Ignoring internal referrer: {0}",
                                     header);

            uri = null;
        }

        return uri;
    }

    /**
     * @throws UnknownPortalException if no portal name is found in the request.
     */
    public String getPortalName()
        throws UnknownPortalException
    {
        // Uses the same Linker.getPortalName lookup as getHandlerPath, but a null result becomes
        // UnknownPortalException.
        String  name = Linker.getPortalName(this, true);

        if(name != null)
            return name;
        else
            throw new UnknownPortalException(this,
                                             "no portal name found in request",
                                             (String) null);
    }

    private boolean isInternalURI(URI uri)
    {
        if(!uri.isAbsolute())
            return true;

        String  url = getServerURL().append(getContextPath()).toString();

        HandlerUtils.logger.logp(Level.FINEST,
                                 getClass().getName(),
                                 "isInternalURI",
                                 "Comparing: {0} and {1}",
                                 new Object[] { uri.toString(), url });

        // compare everything after the scheme, so http and https match
        String  uriString = uri.toString();
        int     uriColon = uriString.indexOf(':');
        int     urlColon = url.indexOf(':');

        return uriString.startsWith(url.substring(urlColon), uriColon);
    }

    public boolean isGet()
    {
        // Method names are compared case-sensitively against upper-case names.
        return getMethod().equals("GET");
    }

    public boolean isPost()
    {
        return getMethod().equals("POST");
    }

    public boolean isDelete()
    {
        return getMethod().equals("DELETE");
    }

    void setServletPathLength(int length)
        throws IllegalArgumentException
    {
        // Accepts -1, which restores the container split, up to the full servlet path length; the
        // bound uses super.getServletPath, so an earlier shift does not narrow it.
        Assert.argument(length >= -1  &&  length <= super.getServletPath().length(), "servlet path length is out of range for current request");

        pathIndex = length;
    }
}
