package com.lanbevio.servlet;

import com.lanbevio.util.StringUtils;

/**
 * Extension of SimpleHandlerFactory that automatically separates different
 * methods for the action.
 *
**/
public class MethodHandlerFactory extends SimpleHandlerFactory {

    /**
     * @see SimpleHandlerFactory#getHandlerName(HandlerRequest)
     *
    **/
    protected String getHandlerName(HandlerRequest request) throws HandlerFactoryException {
        String action = getAction(request);
        // An action of "search" with method "POST" gives package.SearchPostHandler.
        return getPackageName() + '.' + Character.toUpperCase(action.charAt(0)) + action.substring(1) +
                StringUtils.toSentenceCase(request.getMethod()) + "Handler";
    }
}
