package com.lanbevio.servlet;

/**
 * Interface for classes that can interpret path elements and format them
 * appropriately according to a package-specific rule base.
 *
**/
public interface LinkFormatter {

    /**
     * The all-important formatting method.
     * @param request
     * @param response
     * @param context
     * @param path The relative or context path to format.
     * @return The formatted uri.
    **/
    public String format(HandlerRequest request, HandlerResponse response, String context, String path);

    /**
     * As format(), but uses no context element.
     * @param request
     * @param response
     * @param path
     * @return See {@link #format(HandlerRequest,HandlerResponse,String,String)}.
    **/
    public String format(HandlerRequest request, HandlerResponse response, String path);

    /**
     * Format method for redirects. The simplest implementation is just an alias for format().
     * @param request See{@link #format(HandlerRequest,HandlerResponse,String,String)}.
     * @param response See {@link #format(HandlerRequest,HandlerResponse,String,String)}.
     * @param context See {@link #format(HandlerRequest,HandlerResponse,String,String)}.
     * @param path See {@link #format(HandlerRequest,HandlerResponse,String,String)}.
    **/
    public String formatRedirect(HandlerRequest request, HandlerResponse response, String context, String path);

    /**
     * Same as the four-argument formatRedirect, with no context element.
     */
    public String formatRedirect(HandlerRequest request, HandlerResponse response, String path);

}
