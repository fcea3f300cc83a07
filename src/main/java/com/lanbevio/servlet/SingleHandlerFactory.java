package com.lanbevio.servlet;

/**
 * A {@link HandlerFactory} implementation that manages a single handler instance
 * of a specified type. Unless the handler implements {@link com.lanbevio.util.Stateful},
 * the same instance is reused for all client requests, so it should hold no
 * per-request state.
 * <p>{@code SingleHandlerFactory} extends {@link SimpleHandlerFactory} and requires a
 * <i>handlerClass</i> initialisation parameter to be specified in the web application
 * configuration file <code>web.xml</code>:
 * <blockquote><pre>
 * &lt;context-param&gt;
 *   &lt;param-name&gt;handlerClass&lt;/param-name&gt;
 *   &lt;param-value&gt;<i>fully.qualified.HandlerClass</i>&lt;/param-value&gt;
 * &lt;/context-param&gt;
 * </pre></blockquote>
 */
public class SingleHandlerFactory extends SimpleHandlerFactory {

    /** The handler class name. */
    private static final String HANDLER_CLASS = "handlerClass";

    /** Prototype handler instance. */
    private Handler _prototype;

    /**
     * {@inheritDoc} Looks up and stores the {@code handlerClass} initialisation parameter,
     * and creates a prototype instance of the requested handler implementation.
     * @throws HandlerFactoryException if the <code>handlerClass</code> initialisation
     * parameter is not present or the requested class cannot be created or initialised.
     */
    public void init(ApplicationConfig config) throws HandlerFactoryException {
        // The package is optional here because the class name is given in full by handlerClass.
        super.init(config, false);    // extends simple factory but doesn't require package name
        String className = config.getInitParameter(HANDLER_CLASS);
        if (className == null)
            throw new HandlerFactoryException(HANDLER_CLASS + " not defined in web.xml");
        // The prototype is created once, at init; a load failure surfaces at startup rather than
        // on the first request.
        _prototype = createHandler(className);
    }

    /**
     * {@inheritDoc} Returns the result of
     * {@link Handler#getInstance() _prototype.getInstance()}.
     */
    public Handler getHandler(HandlerRequest request) throws HandlerFactoryException {
        // Stateless handlers are shared across all threads; only Stateful ones are cloned for each
        // request.
        return _prototype.getInstance();
    }

}
