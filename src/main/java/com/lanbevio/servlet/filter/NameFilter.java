package com.lanbevio.servlet.filter;

import com.lanbevio.servlet.InvalidRequestException;
import com.lanbevio.util.LanbevioRuntimeException;
import com.lanbevio.util.StringUtils;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Filter to set a request attribute from a request parameter, if valid.
 *
 * This class may be subclassed to implement specific rules to determine the validity of a parameter value. By default, a filter
 * instance only checks the value against the configured list of values, if any. If no request parameter is found, the value can
 * be taken from an element of the request path or server name. The name can be set using a fixed default value if no name can
 * be found in the request.
 */
public class NameFilter
	extends AbstractFilter {

	/**
	 * Parameter for the name of the request parameter containing the name.
	 */
	protected static final String REQUEST_PARAM = "requestParameter";

	/**
	 * Parameter for the list of valid values of the parameter; otherwise the class provides no validity checking.
	 */
	protected static final String VALUES_PARAM = "parameterValues";

	/**
	 * Parameter for the default value used if the request has no parameter.
	 */
	protected static final String DEFAULT_VALUE_PARAM = "defaultValue";

	/**
	 * Parameter for the name of the attribute in which the default value is stored.
	 */
	protected static final String DEFAULT_ATTRIBUTE_PARAM = "defaultAttributeName";

	/**
	 * Parameter for whether the request must have a valid value; otherwise an InvalidRequestException is thrown.
	 */
	protected static final String REQUIRE_VALUE_PARAM = "requireValue";

	/**
	 * Parameter for the name of the request attribute.
	 */
	protected static final String ATTRIBUTE_NAME_PARAM = "attributeName";

	/**
	 * Parameter for the name of the element being referenced, used in error messages.
	 */
	protected static final String ELEMENT_NAME_PARAM = "elementName";

	/**
	 * Parameter for name of the path element to be used when no request parameter is given.
	 */
	protected static final String PATH_ELEMENT_PARAM = "pathElement";

	/**
	 * Parameter for index of the path element to be used when no request parameter is given.
	 */
	protected static final String PATH_INDEX_PARAM = "pathIndex";

	/**
	 * Internal code for no path element requested.
	 */
	protected static final int NO_PATH_ELEMENT = -1;
	/**
	 * These codes are indexes into PATH_IDENTIFIER, so adding or reordering one means updating
	 * that array in step.
	 */
	protected static final int REQUEST_URI = 0;
	protected static final int CONTEXT_PATH = 1;
	protected static final int SERVLET_PATH = 2;
	protected static final int PATH_INFO = 3;
	protected static final int HANDLER_PATH = 4;
	protected static final int HANDLER_PATH_INFO = 5;
	protected static final int SERVER_NAME = 6;
	protected static final int MAX_PATH_ELEMENT = SERVER_NAME;

	/**
	 * PATH_IDENTIFIER must be synchronized with the list of path elements above, in the order of presentation.
	 */
	protected static final String[] PATH_IDENTIFIER =
		new String[] { "requestURI", "contextPath", "servletPath", "pathInfo", "handlerPath", "handlerPathInfo", "serverName" };

	/**
	 * Name of the request parameter containing the value.
	 */
	protected String requestParameter;

	/**
	 * Array of values allowed as valid parameters.
	 */
	protected String[] parameterValues = null;

	/**
	 * The default value of the parameter, to be used when no request parameter is given. If this parameter is null,
	 * then no parameter is set unless another value is found.
	 */
	protected String defaultValue;

	/**
	 * Name used to set the default value as an attribute (optional).
	 */
	protected String defaultValueAttribute;

	/**
	 * Attribute used to store the current parameter value.
	 */
	protected String attributeName;

	/**
	 * Name of the element used in error messages
	 */
	protected String elementName;

	/**
	 * Code of the path element used to get the value, if specified.
	 */
	protected int pathElement;

	/**
	 * Index of the path element used if a path element is specified.
	 */
	protected int pathIndex;

	/**
	 * Delimiter used to separate the path elements.
	 */
	protected char pathDelimiter;

	/**
	 * Flag indicating whether or not the request must have a parameter.
	 */
	protected boolean requireValue;

	/**
	 * Sets the filter properties from the servlet configuration.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		// The superclass must run first, because getBooleanParameter and the related getters read
		// its config.
		super.init(filterConfig);

		// Set instance variables
		requestParameter = filterConfig.getInitParameter(REQUEST_PARAM);
		defaultValue = filterConfig.getInitParameter(DEFAULT_VALUE_PARAM);
		defaultValueAttribute = filterConfig.getInitParameter(DEFAULT_ATTRIBUTE_PARAM);
		attributeName = filterConfig.getInitParameter(ATTRIBUTE_NAME_PARAM);
		elementName = filterConfig.getInitParameter(ELEMENT_NAME_PARAM);
		requireValue = getBooleanParameter(REQUIRE_VALUE_PARAM, false);
		pathIndex = getIntegerParameter(PATH_INDEX_PARAM, 0);
		// If pathElement is not configured it is NO_PATH_ELEMENT (-1), and the switch below may
		// override it.
		pathElement = getOptionParameter(PATH_ELEMENT_PARAM, PATH_IDENTIFIER, NO_PATH_ELEMENT);

		String values = filterConfig.getInitParameter(VALUES_PARAM);
		getLogger().logp(Level.FINEST, className(), "init", "parameterValues={0}", values);

		if (values != null) {
			// The list is split on bare commas without trimming, so "a, b" gives the values "a"
			// and " b".
			parameterValues = values.split(",");
		}

		switch (pathElement) {
			// If pathIndex is set without a path element, the request URI is used. Control then
			// falls through to default, so the '/' delimiter is also set.
			case NO_PATH_ELEMENT :
				if (pathIndex != 0) {
					pathElement = REQUEST_URI;
				}
			default :
				pathDelimiter = '/';
				break;
			case SERVER_NAME :
				pathDelimiter = '.';
		}

	}

	/**
	 * Attempts to get the parameter value from the configured request parameter, or from the specified path element if no request
	 * parameter is configured or present, or else from the default value.
	 */
	@Override
	public void doFilter(
		final ServletRequest request,
		final ServletResponse response,
		final FilterChain filter)
		throws IOException, ServletException {

		String value = null;

		if (requestParameter != null) {
			value = request.getParameter(requestParameter);
		}
		// A request parameter that is present but empty still wins; only a missing parameter falls
		// back to the path.
		if (value == null && pathElement != NO_PATH_ELEMENT) {
			value = getPathElement(request, pathElement, pathIndex, pathDelimiter);
		}
		if (value == null) {
			value = getDefaultValue(request);
		}
		// setName may throw before the chain is called when a value is required but absent or
		// invalid.
		setName(request, response, value);
		filter.doFilter(request, response);
	}

	/**
	 * Gets the complete request path element for the given element number. This is used by getPathElement() to get the path element,
	 * and is provided so subclasses can construct the path from different elements.
	 */
	protected String getRequestPath(ServletRequest servletRequest, int element) throws ServletException {
		if (!(servletRequest instanceof HttpServletRequest)) {
			throw new ServletException("Path filtering cannot be used with non-HTTP servlets");
		}

		HttpServletRequest request = (HttpServletRequest) servletRequest;
		switch (element) {
			case REQUEST_URI :
				return request.getRequestURI();
			case CONTEXT_PATH :
				return request.getContextPath();
			case SERVLET_PATH :
				return request.getServletPath();
			case PATH_INFO :
				return request.getPathInfo();
			case SERVER_NAME :
				return request.getServerName();
			default :
				// HANDLER_PATH and HANDLER_PATH_INFO have no case here, so choosing them fails on
				// each request unless a subclass handles them.
				throw new LanbevioRuntimeException("Unrecognised path element number");
		}
	}

	/**
	 * Gets the specified element from the request path.
	 */
	protected String getPathElement(ServletRequest request, int element, int index, char delim)
		throws ServletException {

		String path = getRequestPath(request, element);
		return StringUtils.getElement(path, index, delim);
	}

	/**
	 * Gets the default value of the parameter, e.g. depending on the domain or hosting environment if the URL does not provide one.
	 */
	protected String getDefaultValue(ServletRequest request) throws ServletException {
		return defaultValue;
	}

	/**
	 * Sets the name in the request attributes, if the parameter value has a valid name. If the configuration indicates that there must be a
	 * valid name, but there is no such name, then an InvalidRequestException is thrown.
	 */
	protected void setName(ServletRequest request, ServletResponse response, String name)
		throws IOException, ServletException {
		boolean valid = valid(name);
		if (!valid) {
			getLogger().logp(Level.WARNING, className(), "setName", "Invalid parameter value: {0}", name);
		}

		if (name != null && this.attributeName != null && valid) {
			request.setAttribute(this.attributeName, name);
		}
		if (this.defaultValueAttribute != null) {
			// The default value is stored whenever an attribute name is configured, whatever value
			// was found.
			request.setAttribute(this.defaultValueAttribute, getDefaultValue(request));
		}

		// An empty string counts as valid when no value list is set, but it still fails a required
		// check.
		if (requireValue && !(valid && StringUtils.isNonEmpty(name))) {
			String missingInvalid = (valid) ? "missing" : "invalid";
			throw new InvalidRequestException(request, (elementName != null) ? missingInvalid + " " + elementName + " name in URL" : missingInvalid + " path or query string element", this.attributeName);
		}
	}

	/**
	 * Subclasses may implement specific checks on the validity. By default, false is only returned if a values parameter has been
	 * specified.
	 */
	protected boolean valid(String name) {
		// When no value list is configured every name is valid, including null.
		if (this.parameterValues == null) {
			return true;
		}

		if (name != null) {
			for (String value : this.parameterValues) {
				if (value.equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

}
