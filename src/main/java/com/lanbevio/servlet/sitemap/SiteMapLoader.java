/*
 * Parses a site map XML stream with Commons Digester into a tree of SiteMapEntry objects under a
 * root entry that has no conditions of its own, and returns that root. Nested map-entry elements
 * at any depth become child entries, and their child elements call the entry's setters. Each
 * navigation-target element builds a SiteMapTarget that is added to its enclosing entry. All
 * entries share one SiteMapContext, so handler classes load through the digester's class loader
 * and unclassed entries share one view handler.
 */
package com.lanbevio.servlet.sitemap;

import com.lanbevio.servlet.ApplicationConfig;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.digester.AbstractObjectCreationFactory;
import org.apache.commons.digester.Digester;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class SiteMapLoader {

    public static final String DEFAULT_SITEMAP = "/WEB-INF/sitemap.xml";

    public static SiteMap load(ApplicationConfig config, InputStream stream) throws IOException, SAXException {
        Digester digester = new Digester();
        // The thread context class loader becomes the loader that SiteMapContext uses for handler
        // classes.
        digester.setUseContextClassLoader(true);
        digester.setValidating(true);
        final SiteMapContext context = new SiteMapContext(config, digester.getClassLoader());
        final SiteMap sitemap = new SiteMapEntry(context);
        // The root is pushed first, so top-level map-entry elements attach to it via addChild. It
        // stays at the bottom of the stack and is the value returned.
        digester.push(sitemap);
        digester.addFactoryCreate("*/map-entry",
                new AbstractObjectCreationFactory() {
                    public Object createObject(Attributes attributes) {
                        return new SiteMapEntry(context);
                    }
                });
        digester.addFactoryCreate("*/map-entry/navigation-target",
                new AbstractObjectCreationFactory() {
                    public Object createObject(Attributes attributes) {
                        return new SiteMapTarget();
                    }
                });
        digester.addSetNext("*/map-entry", "addChild");
        digester.addCallMethod("*/map-entry/url-pattern", "setPattern", 0);
        digester.addCallMethod("*/map-entry/http-method", "setMethod", 0);
        // The first argument comes from the name attribute and the second from the element body.
        // For example, <request-param name="mode">edit</request-param> calls setParam("mode",
        // "edit").
        digester.addCallMethod("*/map-entry/request-param", "setParam", 2);
        digester.addCallParam("*/map-entry/request-param", 0, "name");
        digester.addCallParam("*/map-entry/request-param", 1);
        digester.addCallMethod("*/map-entry/request-attribute", "setAttribute", 2);
        digester.addCallParam("*/map-entry/request-attribute", 0, "name");
        digester.addCallParam("*/map-entry/request-attribute", 1);
        digester.addCallMethod("*/map-entry/handler-class", "setHandlerClass", 0);
        digester.addCallMethod("*/map-entry/handler-param", "addHandlerParameter", 2);
        digester.addCallParam("*/map-entry/handler-param", 0, "name");
        digester.addCallParam("*/map-entry/handler-param", 1);
        digester.addCallMethod("*/map-entry/target-view-id", "setTargetViewId", 0);
        // Attributes on this element, such as encode or status, are set as bean properties of the
        // enclosing entry, which is the object on top of the stack.
        digester.addSetProperties("*/map-entry/target-view-id");
        digester.addCallMethod("*/map-entry/target-path", "setTargetPath", 0);
        digester.addCallMethod("*/map-entry/redirect", "setRedirect");
        digester.addSetProperties("*/map-entry/redirect");
        // Fires when each map-entry ends, after all of its settings have been applied.
        digester.addSetTop("*/map-entry", "initViewTarget");
        digester.addCallMethod("*/map-entry/navigation-target/outcome", "setKey", 0);
        digester.addCallMethod("*/map-entry/navigation-target/to-view-id", "setViewId", 0);
        digester.addSetProperties("*/map-entry/navigation-target/to-view-id");
        digester.addCallMethod("*/map-entry/navigation-target/to-url", "setURL", 0);
        digester.addSetProperties("*/map-entry/navigation-target/to-url");
        digester.addSetProperties("*/map-entry/target-path");
        digester.addCallMethod("*/map-entry/navigation-target/redirect", "setRedirect");
        digester.addSetProperties("*/map-entry/navigation-target/redirect");
        // addTarget builds and caches the Target at once, so the outcome, view and redirect
        // settings must already be set inside the element.
        digester.addSetNext("*/map-entry/navigation-target", "addTarget");
        digester.parse(stream);
        return sitemap;
    }

}
