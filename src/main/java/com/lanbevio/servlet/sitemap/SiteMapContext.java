/*
 * Shared per-load state for site map entries: the class loader and configuration used to build
 * handler instances, plus one view handler. Every handler made here is initialised with the same
 * configuration before it is returned.
 */
package com.lanbevio.servlet.sitemap;

import com.lanbevio.servlet.ApplicationConfig;
import com.lanbevio.servlet.Handler;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.SimpleHandler;

class SiteMapContext {

    private final ClassLoader _classLoader;
    private final ApplicationConfig _applicationConfig;
    /**
     * A single instance, initialised in the constructor, is handed to every entry that sets a view
     * id or path without naming a handler class.
     */
    private final Handler _viewHandler = new SimpleHandler() {
        protected String getViewId( HandlerRequest request ) {
            return null;
        }

        public String toString() {
            return "SiteMapViewHandler";
        }
    };

    public SiteMapContext(ApplicationConfig config, ClassLoader loader) {
        _classLoader = loader;
        _applicationConfig = config;
        _viewHandler.init(config);
    }

    public Handler getHandler( String className )
        throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Resolution goes through the supplied loader, which the sitemap loader takes from its
        // Digester.
        Class type = _classLoader.loadClass(className);
        Handler handler = (Handler) type.newInstance();
        handler.init(_applicationConfig);
        return handler;
    }

    public final Handler getViewHandler() {
        return _viewHandler;
    }
}
