package com.lanbevio.servlet;

import com.lanbevio.util.Assert;

import javax.servlet.ServletContext;

/**
 * An implementation of {@link HandlerFactory} that creates new instances of a
 * {@link Handler} according to a HTTP request URI. Each <em>action identifier</em>
 * (see <a href="#iid">below</a>) is interpreted as a handler type.
 * The builtin implementation assumes a handler class name of the form
 * <pre><i>ActionIdentifier</i>Handler</pre>
 * within a single package. Subclasses can override the {@link
 * #getHandlerName(HandlerRequest)} method for alternative behaviour, see below.
 * <p>The package is defined by the <i>handlerPackage</i> ServletContext initialisation
 * parameter, which must be declared in the web application configuration file
 * <code>web.xml</code>. For example:
 * <blockquote><pre>
 * &lt;context-param&gt;
 *   &lt;param-name&gt;handlerPackage&lt;/param-name&gt;
 *   &lt;param-value&gt;com.example.handlers&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * </pre></blockquote>
 * <p>Handler instances are created dynamically using reflection; this class
 * does not require knowledge of them. The only requirements are that they
 * implement the {@link Handler} interface and define a public no-argument
 * constructor.
 * <p><a name="iid"></a>The handler responsible for a particular request is deemed to
 * be the one corresponding to the <em>action identifier</em> present first in the
 * request URI ie. the first element within the requested {@linkplain
 * javax.servlet.http.HttpServletRequest#getPathInfo() path}. This value is converted
 * to a handler name by capitalising the first character and appending "Handler",
 * and then prefixing the configured <i>handlerPackage</i> parameter. So for example,
 * if the requested URI contains the action identifier "<i>login</i>", the classname
 * returned is <i>{package}</i>.LoginHandler.
 * @see SiteMapHandlerFactory
 */
public class SimpleHandlerFactory implements HandlerFactory {

    /** Private name for ServletContext initialisation parameter. */
    private final String HANDLER_PACKAGE = "handlerPackage";

    /** The package containing handler implementations. */
    private String _package;

    /** The context. */
    private ApplicationConfig _config;

    /**
     * {@inheritDoc} Invokes {@link #init(ApplicationConfig, boolean) init(config, true)},
     * so the <i>handlerPackage</i> initialisation parameter is required.
     */
    public void init(ApplicationConfig config) throws HandlerFactoryException {
        // Requires the package parameter; subclasses pass false when they compute class names
        // another way.
        init(config, true);
    }

    /**
     * Looks up and stores an initialisation parameter required for handler instance creation.
     * If the parameter is not present and not required, the package name is left
     * <code>null</code>. Subclasses of this {@code SimpleHandlerFactory} can override this
     * method to extract and validate parameters required by their own {@link Handler}
     * implementations.
     * @param config the application configuration object, from which initialisation parameters
     * are obtained.
     * @param requirePackage whether the {@code handlerPackage} parameter must be present
     * in the web configuration descriptor.
     * @throws HandlerFactoryException if the required parameter cannot be located and the
     * <code>requirePackage</code> parameter is set <code>true</code>.
     * @see SingleHandlerFactory
     */
    protected void init(ApplicationConfig config, boolean requirePackage)
        throws HandlerFactoryException, NullPointerException {
        _config = config;
        // A missing parameter leaves _package null; getHandlerName would then build names starting
        // with "null.".
        _package = config.getInitParameter(HANDLER_PACKAGE);
        // The config is stored before this check, so a failed init still leaves _config set.
        if (requirePackage && _package == null)
            throw new HandlerFactoryException(HANDLER_PACKAGE + " undefined in web.xml");
    }

    /**
     * {@inheritDoc} The actual {@link Handler} instance returned is determined by the
     * action identifier contained in the request object's {@linkplain
     * javax.servlet.http.HttpServletRequest#getPathInfo() path}.
     * @throws HandlerFactoryException if the action identifier cannot be determined, or if
     * a corresponding {@code Handler} implementation cannot be found.
     */
    public Handler getHandler(HandlerRequest request) throws HandlerFactoryException {
        return createHandler(getHandlerName(request));
    }

    /**
     * Creates a {@link Handler} instance of the specified class name. The class is loaded
     * from the current {@link Thread#getContextClassLoader() thread context ClassLoader}.
     * @param handlerName the requested fully qualified Java classname for the handler.
     * @throws HandlerFactoryException if the specified class cannot be loaded, or if
     * a new instance cannot be created and initialised.
     */
    protected Handler createHandler(String handlerName) throws HandlerFactoryException {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // Uses the thread context loader so that handler classes in the web application are
            // found, not just those visible to this class's loader.
            Class handlerClass = loader.loadClass(handlerName);
            return createHandler(handlerClass);
        }
        catch (ClassNotFoundException classE) {
            throw new HandlerFactoryException("Handler class not found: " + handlerName);
        }
    }

    /**
     * Creates and initialises a new instance of the specified class. The default implementation
     * calls {@link Class#newInstance()} and then invokes {@link Handler#init(ApplicationConfig)
     * init(config)} on the returned instance, where <code>config</code> is the application
     * configuration object supplied by the servlet container.
     * @param handlerClass the requested class; the implementation can assume this represents
     * a valid {@link Handler} implementation.
     * @throws HandlerFactoryException if the specified class cannot be instantiated or
     * initialised.
     */
    protected Handler createHandler(Class handlerClass) throws HandlerFactoryException {
        try {
            // A class that does not implement Handler fails this cast with ClassCastException,
            // which the catches below do not handle.
            Handler handler = (Handler) handlerClass.newInstance();
            // Every new instance is initialised here, so handlers never reach a caller with a null
            // context.
            handler.init(_config);
            return handler;
        }
        catch (InstantiationException instE) {
            throw new HandlerFactoryException("Error instantiating Handler " +
                handlerClass + ": " + instE.getMessage());
        }
        catch (IllegalAccessException illE) {
            throw new HandlerFactoryException("Insufficient permission to create Handler " +
                handlerClass + ": " + illE.getMessage());
        }
    }

    /**
     * Returns the package name used by this handler factory as specified by the
     * <i>handlerPackage</i> initialisation parameter.
     */
    protected final String getPackageName() {
        return _package;
    }

    /**
     * Returns the fully qualified classname for the handler corresponding to the
     * requested action. Subclasses can override this method to determine the
     * class based on other data. See class description for example.
     * @param request the request for which a handler is to be instantiated.
     * @throws HandlerFactoryException if the handler name cannot be determined.
     * @see #getAction(HandlerRequest)
     */
    protected String getHandlerName(HandlerRequest request) throws HandlerFactoryException {
        String action = getAction(request);
        // For path "/login/x" the action is "login" and the result is "pkg.LoginHandler".
        return _package + '.'
              + Character.toUpperCase(action.charAt(0)) + action.substring(1)
              + "Handler";
    }

    /**
     * Determines the action identifier associated with the supplied request,
     * as described in the class documentation. Subclasses can override this
     * method to implement alternative behaviour.
     * @throws HandlerFactoryException if the action identifier cannot be determined.
     */
    protected String getAction(HandlerRequest request) throws HandlerFactoryException {
        String uri = request.getPathInfo();
        // A path of "/" or an empty path has no action, so it fails here rather than producing
        // "pkg.Handler".
        if (uri == null || uri.equals("/") || uri.length() == 0) {
            throw new HandlerFactoryException("URL contains no action identifier");
        }

        int start = 0;
        if (uri.startsWith("/")) {
            // Only one leading slash is skipped, so "//x" has an empty action.
            start++;
        }

        int end = uri.indexOf("/", start);
        if (end == -1) {
            // With no second slash the action runs to the end, so "/login" gives "login".
            end = uri.length();
        }
        if (end == start) {
            throw new HandlerFactoryException("URL contains no action identifier");
        }

        return uri.substring(start, end);
    }

    /**
     * Returns the ServletContext for the web application.
     * @throws IllegalStateException if the factory has not been initialised.
     */
    protected final ServletContext getContext() throws IllegalStateException {
        Assert.state(_config != null, "Handler factory has not been initialised");
        return _config.getServletContext();
    }

    /**
     * {@inheritDoc} The default implementation simply calls {@link Handler#dispose()}
     * on <code>handler</code>; subclasses can override to support handler reuse as required.
     */
    public void releaseHandler(Handler handler) {
        handler.dispose();
    }

    /**
     * {@inheritDoc} The default implementation does nothing; subclasses can override
     * to implement any cleanup processing required.
     */
    public void dispose() { }

}
