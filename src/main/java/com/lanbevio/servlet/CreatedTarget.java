package com.lanbevio.servlet;

import com.lanbevio.util.Assert;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Represents the target of a request together with a response status of "Created"
 * thus informing the client that the request has been completed and that the resource has
 * been created at the location given in the parameter.
 */
public class CreatedTarget extends ForwardTarget {
    private String _location;

    /**
     * Create a new target instance.
     * @param uriWithinWebApp path of destination for request.
     * @param location URI indicating new location of created object.
     * @throws IllegalArgumentException if <code>uriWithinWebApp</code> is invalid or
     * <code>location</code> is null.
     */
    public CreatedTarget(URI uriWithinWebApp, String location)
        throws IllegalArgumentException {
        super(uriWithinWebApp);
        // The location is checked after super, so an invalid path fails before a missing location
        // does.
        Assert.argument(location != null, "Location of resource must be provided");
        setStatus(HttpServletResponse.SC_CREATED);
        _location = location;
    }

    /**
     * Create a new target instance.
     * @param uriWithinWebApp path of destination for request.
     * @param location URI indicating new location of created object.
     */
    public CreatedTarget(String uriWithinWebApp, String location) {
        super(uriWithinWebApp);
        Assert.argument(location != null, "Location of resource must be provided");
        setStatus(HttpServletResponse.SC_CREATED);
        _location = location;
    }

    /**
     * Create a new target instance whose path is determined relative to a given URI.
     * @param path target path or <code>null</code> if none has been provided.
     * @param defaultURI default value to use if <code>path</code> is <code>null</code>.
     * @param location URI indicating new location of created object.
     * This must be non-null.
     * @throws IllegalArgumentException if path is not
     * absolute or is syntactically invalid.
     */
    CreatedTarget(URI path, String defaultURI, String location)
            throws IllegalArgumentException {
        super(path, defaultURI);
        Assert.argument(location != null, "Location of resource must be provided");
        setStatus(HttpServletResponse.SC_CREATED);
        _location = location;
    }

    /**
     * <p>Create a new target instance whose path is determined relative to a given URI.</p>
     *
     * @param path target path or <code>null</code> if none has been provided.
     * @param defaultURI default value to use if <code>path</code> is <code>null</code>.
     * @param location URI indicating new location of created object.
     * This must be non-null.
     * @throws IllegalArgumentException if path is not
     * absolute or is syntactically invalid.
     */
    CreatedTarget(String path, String defaultURI, String location)
            throws IllegalArgumentException {
        super(path, defaultURI);
        Assert.argument(location != null, "Location of resource must be provided");
        setStatus(HttpServletResponse.SC_CREATED);
        _location = location;
    }

    /**
     * Create a new target instance whose path is determined by substitution into
     * a parameterized URI.
     * @param parameterizedURI destination URI - may be parameterized.
     * @param parameters values to substitute into the URI.
     * @param location URI indicating new location of created object.
     * This must be non-null.
     * @throws IllegalArgumentException
     * @throws HandlerRuntimeException if parameters cannot be substituted successfully.
     */
    public CreatedTarget(String parameterizedURI, Object[] parameters, String location)
        throws IllegalArgumentException, HandlerRuntimeException {
        super(parameterizedURI, parameters);
        Assert.argument(location != null, "Location of resource must be provided");
        setStatus(HttpServletResponse.SC_CREATED);
        _location = location;
    }

    /**
     * <p>Adds the <code>Location</code> header for the created resource and then
     * forwards the request to the target URI.</p>
     */
    public void commit(HandlerRequest request, HandlerResponse response, ServletContext context) throws ServletException, IOException {
        // Location is added before forwarding, while the response can still take headers.
        response.addHeader("Location", _location);
        super.commit(request, response, context);
    }
}
