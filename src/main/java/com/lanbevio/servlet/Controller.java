package com.lanbevio.servlet;

import com.lanbevio.servlet.throttle.SpeedLimitException;
import com.lanbevio.servlet.throttle.Throttle;
import com.lanbevio.util.Assert;
import com.lanbevio.util.LanbevioException;
import com.lanbevio.util.Loggers;
import com.lanbevio.util.MethodLogger;
import com.lanbevio.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Servlet component for dispatching HTTP operation requests to {@link HandlerFactory
 * handler factories}.</p>
 *
 */
public class Controller extends HttpServlet {

    private static final String HANDLER_FACTORY_OPTION = "handlerFactory";
    private static final String SERVLET_PATH_OPTION = "useServletPath";
    private static final String ERROR_PAGE_OPTION = "errorPage";

    private Target errorTarget = null;
    private HandlerFactory factory;
    private Throttle throttle;
    private Logger logger;
    private boolean useServletPath = false;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        logger = Loggers.getLogger(this);
        String errorPage = config.getInitParameter(ERROR_PAGE_OPTION);
        if (errorPage!=null) {
            // An empty errorPage value explicitly disables the error page; an absent value also
            // leaves it null.
            errorTarget = errorPage.length()!=0 ? new ForwardTarget(errorPage) : null;
        } factory = createHandlerFactory(config);
        ServletContext context = config.getServletContext();
        // The throttle is optional and must be registered in the context before this servlet
        // initialises; a null throttle disables checks.
        throttle = (Throttle)context.getAttribute("com.lanbevio.servlet.throttle.Throttle");
        // An absent parameter is passed as null to booleanFromString.
        useServletPath=StringUtils.booleanFromString(config.getInitParameter(SERVLET_PATH_OPTION));
    }

    public void destroy() {
        factory.dispose();
        super.destroy();
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        dispatch(request,response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        dispatch(request,response);
    }

    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        dispatch(request,response);
    }

    /**
     * Create factory for dispatch of handlers.
     * The class for instantiating handlers may be named using the
     * {@link #HANDLER_FACTORY_OPTION servlet parameter}.
     */
    protected HandlerFactory createHandlerFactory(ServletConfig config) throws ServletException {
        HandlerFactory handlerFactory = null;
        String factoryName = config.getInitParameter(HANDLER_FACTORY_OPTION);
        if (factoryName!=null) {
            try {
                // Loaded through the context class loader so factory classes from the web
                // application are found.
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class c = loader.loadClass(factoryName);
                handlerFactory = (HandlerFactory)c.newInstance();
            } catch (Exception e) {
                throw new ServletException(
                    "Unable to create HandlerFactory class: "+factoryName,e);
            }
        } else {
            handlerFactory = new SimpleHandlerFactory();
        }
        ApplicationConfig appConfig = ApplicationConfig.getInstance(config);
        handlerFactory.init(appConfig);
        return handlerFactory;
    }

    /**
     * Dispatch request to appropriate handler.
     * @throws ServletException if an error ocurrs dispatching to the handler
     * or the handler throws a {@link ServletException}.
     * @throws IOException if an I/O error ocurrs dispatching to the handler
     * <br>or the handler throws a {@link IOException}
     */
    protected void dispatch(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
        throws ServletException, IOException {
        HandlerRequest request = HandlerRequest.getInstance(servletRequest);
        HandlerResponse response = HandlerResponse.getInstance(servletResponse,request);
        Handler handler = null;
        Target target = null;
        if (this.useServletPath) {
            // Zero servlet-path length is set for this request and restored to -1 in finally,
            // whatever the outcome.
            request.setServletPathLength(0);
        }
        try {
            if (throttle!=null) {
                throttle.checkRequest(request);
            }
            handler = factory.getHandler(request);
            getLogger().logp(Level.FINE,
                className(),
                "dispatch",
                "Invoking {0} for {1} {2}",
                new Object[] {
                    handler,
                    request.getMethod(),
                    request.getRequestURI()});
            target = handler.handle(request,response);
            // A target throwing here is handled like a handler failure, with the target known for
            // logging.
            target.commit(request,response,getServletContext());
        } catch (SpeedLimitException speedE) {
            getLogger().logp(Level.INFO,className(),"dispatch",speedE.getMessage());
            // Throttle rejections are logged at INFO without a stack trace and always go to the
            // error target.
            dispatchError(request,response,speedE);
        } catch (Exception exception) {
            // Exceptions that log judges to be client disconnects are dropped without an error
            // response.
            if (log(request,target,"dispatch",exception)) {
                dispatchError(request,response,exception);
            }
        } finally {
            if (handler!=null) {
                // The handler is released even on failure so the factory can reuse or discard it.
                factory.releaseHandler(handler);
            }
            if (this.useServletPath) {
            	request.setServletPathLength(-1);
            }
        }
    }

    /**
     * <p>Dispatch request to the appropriate error target.</p>
     * <p>This method should throw the exception if it cannot be used to generate
     * the response.</p>
     * @param request servlet request object.
     * @param response servlet response object.
     * @param exception throwable causing error condition.
     * @throws ServletException.
     * @throws IOException.
     */
    protected void dispatchError(HandlerRequest request, HandlerResponse response, Throwable exception)
        throws ServletException, IOException {
        // Once output is committed no error page can be sent, so the exception is swallowed.
        if (response.isCommitted()) {
            return;
        }
        Target target = null;
        try {
            target = getErrorTarget(request,exception);
            if (target!=null) {
                // Exposed under the standard JSP exception attribute so the error page can read
                // it.
                request.setAttribute("javax.servlet.jsp.jspException", exception);
                target.commit(request,response,getServletContext());
            }
        } catch (Exception e) {
            // The failure from committing the error target is logged, and the original exception
            // is thrown below.
            log(request,target,"dispatchError",e);
            target = null;
        } if (target==null) {
            if (exception instanceof ServletException) {
                throw (ServletException)exception;
            } else if (exception instanceof IOException) {
                throw (IOException)exception;
            } else if (exception instanceof RuntimeException) {
                throw (RuntimeException)exception;
            } throw Assert.fail("Unsupported exception type: "+exception.getClass().getName());
        }
    }

    /**
     * Returns an error target, or null if not appropriate or available.
     * @param request application memento.
     * @param exception exception causing error condition.
     */
    protected Target getErrorTarget(HandlerRequest request, Throwable exception) {
        return HandlerException.getErrorTarget(exception, errorTarget);
    }

    /**
     * Log an exception.
     * @param request servlet request object.
     * @param target target or <code>null</code> if not explicitly available.
     * @param methodName name of method logging occurred in.
     * @param exception throwable to log.
     * @return <code>false</code> if the exception can be ignored.
     */
    protected boolean log(HandlerRequest request, Target target, String methodName, Throwable exception) {
        // The exception may carry its own log level; WARNING is the default.
        Level level = (Level)LanbevioException.getProperty(exception,Level.class, Level.WARNING);
        Logger logger = getLogger();
        if (logger.isLoggable(level)) {
            String className = target!=null ? target.toString() : className();
            // The client-disconnect check only runs when the level is loggable, so at a filtered
            // level a disconnect still returns true.
            if (isClientError(request,exception)) {
                logger.logp(Level.INFO,className,methodName,"Client no longer waiting for {0}",request.getTargetURI());
                return false;
            } logger.logp(level,className,methodName,request.getTargetURI().toString(),exception);
        } return true;
    }

    /**
     * Return <code>true</code> if throwable error was a result of a problem with the client.
     */
    protected boolean isClientError(HandlerRequest request, Throwable exception) {
        // Recognises a disconnect only by this exact string form of the cause with a null message.
        return (exception instanceof HandlerException &&
            exception.getCause()!=null &&
            exception.getCause().getMessage()==null &&
            "EOFException(java.net.SocketException: Broken pipe)".equals(exception.getCause().toString()));
    }

    /**
     * @return container logger.
     */
    protected Logger getLogger() {
        Assert.state(logger!=null,"Servlet controller has not been initialised");
        return logger;
    }

    /**
     * Return logger for given method with default level.
     */
    protected MethodLogger getLogger(String methodName) {
        return MethodLogger.getLogger(getLogger(),getClass().getName(),methodName);
    }

    /**
     * Get name of servlet.
     */
    protected final String className() {
        return getServletConfig().getServletName();
    }
}
