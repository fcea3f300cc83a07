/*
 * Raised when no site map entry matches a request. Its message names the HTTP method and full
 * request URL, and it carries properties keyed by class name that attach a 404 error target and
 * the INFO logging level.
 */
package com.lanbevio.servlet.sitemap;

import com.lanbevio.servlet.ErrorTarget;
import com.lanbevio.servlet.HandlerFactoryException;
import com.lanbevio.servlet.Target;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SiteMapEntryException extends HandlerFactoryException {

    private static final Target NOT_FOUND_ERROR = new ErrorTarget(HttpServletResponse.SC_NOT_FOUND);

    public SiteMapEntryException(HttpServletRequest request) {
        super("No mapping for HTTP " + request.getMethod() + " of " + request.getRequestURL());
        setProperty(Target.class.getName(), NOT_FOUND_ERROR);
        setProperty(Level.class.getName(), Level.INFO);
    }
}
