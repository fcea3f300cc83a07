package com.lanbevio.servlet;

import com.lanbevio.servlet.sitemap.SiteMap;
import com.lanbevio.servlet.sitemap.SiteMapLoader;
import com.lanbevio.util.Loggers;
import com.lanbevio.util.StringUtils;

import java.io.InputStream;
import java.util.logging.Level;

/**
 * A {@link HandlerFactory} implementation that requires each handler class to be mapped
 * to a specific resource ID using an XML configuration file (see {@link SiteMapLoader}).
 * Unlike {@link SimpleHandlerFactory}, a <code>SiteMapHandlerFactory</code> makes
 * no assumptions about the mapping between resource URIs and handler classes.
 * <h3>Configuration</h3>
 * <p>A web application can define these parameters in its <code>web.xml</code> file:
 * <blockquote><pre>
 * &lt;context-param&gt;
 *   &lt;param-name&gt;SiteMapHandlerFactory.CONFIG_FILE&lt;/param-name&gt;
 *   &lt;param-value&gt;<i>/path/to/sitemap</i>.xml&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * &lt;context-param&gt;
 *   &lt;param-name&gt;SiteMapHandlerFactory.CASE_SENSITIVE&lt;/param-name&gt;
 *   &lt;param-value&gt;<i>true | false</i>&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * &lt;context-param&gt;
 *   &lt;param-name&gt;SiteMapHandlerFactory.INCLUDE_QUERY&lt;/param-name&gt;
 *   &lt;param-value&gt;<i>true | false</i>&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * </pre></blockquote>
 * <p><i>CONFIG_FILE</i> defines the path to the configuration file for this application (see
 * {@link SiteMapLoader}); if absent, <code>/WEB-INF/sitemap.xml</code> is used.
 * <i>CASE_SENSITIVE</i> specifies whether the request path is matched case-sensitively;
 * otherwise it is converted to lower case. <i>INCLUDE_QUERY</i> specifies whether the
 * query string is appended to the path used for lookup. Both default to false.
 * @see com.lanbevio.servlet.sitemap.SiteMapEntry
 */
public class SiteMapHandlerFactory extends SimpleHandlerFactory {

    /** Initialisation parameter names. */
    private static final String
        CONFIG_FILE = "SiteMapHandlerFactory.CONFIG_FILE",
        CASE_SENSITIVE = "SiteMapHandlerFactory.CASE_SENSITIVE",
        INCLUDE_QUERY = "SiteMapHandlerFactory.INCLUDE_QUERY";

    /** Application config object supplied by container in {@link #init(ApplicationConfig)}. */
    private ApplicationConfig _applicationConfig;
    /** Handler configuration data. */
    private SiteMap _siteMap;
    /** Whether the site map is case-sensitive. */
    private boolean _caseSensitive;
    /** Whether the query string should be included in the configuration lookup. */
    private boolean _includeQuery;
    /** Set after the first load attempt; later load failures are thrown rather than logged. */
    private boolean _initialised = false;

    /** {@inheritDoc} Looks up the initialisation parameters and loads the XML configuration file. */
    @Override
    public void init(ApplicationConfig config) throws HandlerFactoryException {
        // The package parameter is optional, since the site map maps URIs directly to handler
        // classes.
        super.init(config, false);
        _applicationConfig = config;

        String configFile = config.getInitParameter(CONFIG_FILE);
        if (configFile == null)
            configFile = "/WEB-INF/sitemap.xml";

        String caseSensitive = config.getInitParameter(CASE_SENSITIVE);
        // Case sensitivity is on only when the parameter is present and parses as true; a missing
        // value gives false.
        _caseSensitive = caseSensitive != null && StringUtils.booleanFromString(caseSensitive);

        String includeQuery = config.getInitParameter(INCLUDE_QUERY);
        _includeQuery = includeQuery != null && StringUtils.booleanFromString(includeQuery);

        InputStream stream = config.getServletContext().getResourceAsStream(configFile);
        // A missing file is always fatal, even on the first init, unlike a parse failure.
        if (stream == null) throw new HandlerFactoryException(
            "Configuration data could not be loaded from " + configFile);

        try {
            _siteMap = SiteMapLoader.load(config, stream);
        }
        catch (Exception onceCaughtTwiceShy) {
            String message = "Error loading configuration data from " + configFile;
            // The first load failure is only logged, so startup continues with a null site map;
            // getHandler then reloads, and a failure at that point is thrown.
            if (_initialised) throw new HandlerFactoryException(message, onceCaughtTwiceShy);
            else Loggers.getLogger(this).logp(
                Level.WARNING, getClass().getName(), "init",
                "Error loading configuration data from " + configFile,
                onceCaughtTwiceShy);
        }
        finally {
            // The flag is set even on failure, so the next attempt throws instead of logging.
            _initialised = true;
        }
    }

    /** {@inheritDoc} The handler type is determined by the site map configuration. */
    @Override
    public Handler getHandler(HandlerRequest request) throws HandlerFactoryException {
        // Retries the load after a failed first init; if that also fails, the exception stops the
        // request before the site map is used.
        if (_siteMap == null) init(_applicationConfig);

        String url = request.getPathInfo();
        // A null path is matched as "", and is not lower-cased.
        if (url == null) url = "";
        else if (!_caseSensitive) url = url.toLowerCase();

        if (_includeQuery) {
            String query = request.getQueryString();
            // The query is appended after lower-casing, so its case is kept even when matching is
            // case-insensitive.
            if (query != null) url = url + '?' + query;
        }

        return _siteMap.getHandler(request, url);
    }

    /**
     * {@inheritDoc} This implementation does nothing.
     */
    @Override
    public void releaseHandler(Handler handler) { }

    /** {@inheritDoc} Calls {@link SiteMap#dispose()} on the internal site map object. */
    @Override
    public void dispose() {
        if (_siteMap != null) {
            _siteMap.dispose();
            _siteMap = null;
        }
        super.dispose();
        // The flag is reset so that a later init again tolerates one load failure.
        _initialised = false;
    }

}
