/*
 * Resolves a request and its URL to a Handler, and releases what the resolver holds once it is no
 * longer needed.
 */
package com.lanbevio.servlet.sitemap;

import com.lanbevio.servlet.Handler;
import com.lanbevio.servlet.HandlerFactoryException;
import com.lanbevio.servlet.HandlerRequest;

public  interface SiteMap {
    public  Handler getHandler(HandlerRequest request, String url )
        throws HandlerFactoryException;

    public  void dispose();
}
