package com.lanbevio.servlet.filter;

import com.lanbevio.servlet.ApplicationConfig;
import com.lanbevio.servlet.ErrorTarget;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.HandlerResponse;
import com.lanbevio.servlet.HandlerRuntimeException;
import com.lanbevio.servlet.HandlerUtils;
import com.lanbevio.util.LanbevioRuntimeException;
import com.lanbevio.util.ServiceLocator;
import com.lanbevio.util.ServiceLocatorException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract superclass for servlet filters. This class provides utility methods that make it easier to access the Servlet Context,
 * the configuration parameters, the logger and the service locator of the filter.
 * 
 * Environment entries may be accessed using the variants of the <code>lookup()</code> method.
 */
public abstract class AbstractFilter implements Filter {

	/**
	 * Invoked when the filter instance is placed into service. Subclasses should override the <code>init(ApplicationConfig)</code>
	 * method if they wish to perform initialisation after the application has been configured.
	 */
	public void init(FilterConfig config) throws ServletException {
		// The ApplicationConfig is built before anything else because getConfig(), getLogger() and
		// getServiceLocator() all treat a null _config as "not yet initialised".
		_config = ApplicationConfig.getInstance(config);
		// One logger is shared by every filter in the same package, not one logger per class.
		_logger = Logger.getLogger(getClass().getPackage().getName());
		try {
			_serviceLocator = HandlerUtils.getServiceLocator(config.getServletContext());
		}
		catch (Exception e) {
			// When the service locator failure wraps a ServiceLocatorException, that inner
			// exception becomes the reported cause rather than its wrapper.
			if (e.getCause() instanceof ServiceLocatorException) {
				e = (ServiceLocatorException) e.getCause();
			}
			throw new ServletException("Unable to access service locator", e);
		}
		// The subclass hook runs only after the config, logger and service locator are all set, so
		// overrides may use any accessor.
		init(_config);
	}

	/**
	 * Invoked after the filter has been configured from the servlet config parameters.
	 */
	protected void init(ApplicationConfig appConfig) {
	}

	/**
	 * Wraps the request and response, calls the filter() method and, if it returns true, passes them on down the filter chain.
	 * Finally calls postProcess().
	 */
	public void doFilter(
		ServletRequest servletRequest,
		ServletResponse servletResponse,
		FilterChain chain)
		throws IOException, ServletException {

		// The casts mean this filter works only with HTTP requests; any other request type fails
		// with ClassCastException.
		HandlerRequest request = HandlerRequest.getInstance((HttpServletRequest) servletRequest);
		HandlerResponse response = HandlerResponse.getInstance((HttpServletResponse) servletResponse, request);
		// When filter() returns false, the chain is not called, but postProcess() still runs.
		boolean proceed = filter(request, response);
		if (proceed) {
			try {
				// The wrapped request and response are passed on, so later filters and the servlet
				// see the Handler types.
				chain.doFilter(request, response);
			}
			catch (UnavailableException uE) {
				// an unavailable resource is treated as a 404
				new ErrorTarget(HttpServletResponse.SC_NOT_FOUND).commit(request, response, getContext());
			}
		}
		// postProcess() is not reached if filter() or the chain throws anything other than
		// UnavailableException.
		postProcess(request, response);
	}

	/**
	 * This hook returns true by default, so an unoverridden filter always passes the request on
	 * down the chain.
	 */
	protected boolean filter(HandlerRequest request, HandlerResponse response)
		throws IOException, ServletException {
		return true;
	}

	/**
	 * This hook is called after the chain on every normal return, including when filter() stopped
	 * the chain.
	 */
	protected void postProcess(HandlerRequest request, HandlerResponse response) {
	}

	/**
	 * Invoked when the instance of the filter is deprovisioned.
	 */
	public void destroy() {
		// Once _config is null, getConfig(), getServiceLocator() and getLogger() throw
		// IllegalStateException until init runs again.
		_config = null;
		_serviceLocator = null;
		_logger = null;
	}

	/**
	 * Gets the ApplicationConfig object that application parameters were read from.
	 */
	protected final ApplicationConfig getConfig() throws IllegalStateException {
		if (_config == null) {
			throw new IllegalStateException("Filter has not yet been initialised");
		}
		return _config;
	}

	/**
	 * Gets the ServletContext object that application parameters were read from.
	 */
	protected final ServletContext getContext() throws IllegalStateException {
		// Unlike getConfig(), there is no initialisation check here; before init this throws
		// NullPointerException.
		return _config.getServletContext();
	}

	/**
	 * Gets the specified String application property parameter for the filter. Returns the default value if the parameter is not found.
	 * Returns null if the parameter is not found and the default value is null.
	 */
	protected final String getInitParameter(String name, String defaultValue) {
		return _config.getInitParameter(name, defaultValue);
	}

	/**
	 * Gets the specified integer application property parameter for the filter. Returns a default value if the parameter is not found.
	 */
	protected final int getIntegerParameter(String name, int defaultValue) throws LanbevioRuntimeException {
		return _config.getInitParameter(name, defaultValue);
	}

	/**
	 * The result is an index into options, or defaultIndex when the parameter is absent.
	 */
	protected final int getOptionParameter(String name, String[] options, int defaultIndex) throws LanbevioRuntimeException {
		return _config.getInitParameter(name, options, defaultIndex);
	}

	/**
	 * Gets the specified boolean application property parameter for the filter. Returns a default value if the parameter is not found.
	 */
	protected final boolean getBooleanParameter(String name, boolean defaultValue) {
		return _config.getInitParameter(name, defaultValue);
	}

	/**
	 * Gets the service locator associated with the servlet context in which this servlet filter lives.
	 */
	protected final ServiceLocator getServiceLocator() throws IllegalStateException {
		if (_config == null) {
			throw new IllegalStateException("Filter has not yet been initialised");
		}
		return _serviceLocator;
	}

	/**
	 * Looks up the specified environment entry name from the servlet context's service locator.
	 * 
	 * @return The access object in the service locator specified by the local JNDI name
	 */
	protected final Object lookup(String localJndiName) throws ServletException, IllegalStateException {
		try {
			return getServiceLocator().getObject(localJndiName);
		}
		catch (ServiceLocatorException e) {
			throw new ServletException("No local env entry for " + localJndiName, e);
		}
	}

	/**
	 * Looks up the specified environment entry name from the servlet context's service locator and returns it as the specified class.
	 * 
	 * @return The access object in the service locator specified by the local JNDI name, cast to the appropriate remote type.
	 */
	protected final Object lookupRemoteObject(String localJndiName, Class remoteClass)
		throws ServletException, IllegalStateException {

		try {
			return getServiceLocator().getRemoteObject(localJndiName, remoteClass);
		}
		catch (ServiceLocatorException e) {
			throw new ServletException("No local env entry for " + localJndiName, e);
		}
	}

	/**
	 * Looks up an EJB object reference for the EJB specified by the handle and returns it as the specified class. If this fails,
	 * an exception is thrown.
	 * 
	 * @return The EJB object referenced by the handle, cast to the appropriate remote type.
	 */
	protected final Object lookupRemoteObject(Handle handle, Class remoteClass)
		throws ServletException, IllegalStateException {

		try {
			// Any failure, including a null handle, is reported as a ServletException.
			return PortableRemoteObject.narrow(handle.getEJBObject(), remoteClass);
		}
		catch (Exception exception) {
			throw new ServletException("Unable to instantiate " + remoteClass + " from handle " + handle, exception);
		}
	}

	/**
	 * Creates a stateless session bean with the specified local JNDI name. The object is created as a remote object if the
	 * class is an EJBHome class, otherwise as a local object.
	 * 
	 * @return The access object in the service locator specified by the local JNDI name
	 */
	protected final Object createStatelessSessionBean(String localJndiName, Class homeClass)
		throws ServletException, IllegalStateException {

		try {
			// A home class that implements EJBHome gives a remote object; every other class is
			// treated as a local home.
			return EJBHome.class.isAssignableFrom(homeClass)
				? getServiceLocator().createRemoteObject(localJndiName, homeClass)
				: getServiceLocator().createLocalObject(localJndiName, homeClass);
		}
		catch (ServiceLocatorException exception) {
			throw new ServletException("Unable to create " + localJndiName, exception);
		}
	}

	/**
	 * Removes the specified EJB object reference.
	 */
	protected final boolean remove(EJBObject object) throws ServletException {
		try {
			return HandlerUtils.remove(object);
		}
		catch (HandlerRuntimeException e) {
			// The ServletException keeps the handler exception's message and cause, not the
			// handler exception itself.
			throw new ServletException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Removes the specified EJB local object reference.
	 */
	protected final boolean remove(EJBLocalObject object) {
		return HandlerUtils.remove(object);
	}

	protected Logger getLogger() {
		if (_config == null) {
			throw new IllegalStateException("Filter has not yet been initialised");
		}
		return _logger;
	}

	/**
	 * This gives the runtime subclass name, so log records show the concrete filter.
	 */
	protected final String className() {
		return getClass().getName();
	}

	// Private instance variables
	private ApplicationConfig _config;

	private ServiceLocator _serviceLocator;

	private Logger _logger;

}
