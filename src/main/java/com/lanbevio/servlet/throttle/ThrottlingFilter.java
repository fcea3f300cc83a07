/*
 * Servlet filter that builds a Throttle in init, using a notifier class named by the "notifier"
 * init parameter. It publishes the Throttle as a servlet context attribute, and doFilter checks
 * each request with it before passing the request on.
 */
package com.lanbevio.servlet.throttle;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ThrottlingFilter implements Filter
{
	private FilterConfig _config;
	private Throttle _throttle;
	
	public ThrottlingFilter()
	{
		super();
	}

	public void init(FilterConfig config) throws ServletException
	{
		_config = config;
		
		final String notifierClass = _config.getInitParameter("notifier");
		ThrottleNotifier notifier = null;
		try
		{
			
			// The notifier class needs a public no-argument constructor. Any failure here, such as
			// an unknown class or bad throttle settings, becomes a ServletException, so the filter
			// fails to start.
			Class clazz = Class.forName(notifierClass);
			notifier = (ThrottleNotifier) clazz.newInstance();
			_throttle = new Throttle(notifier);
			_config.getServletContext().setAttribute(Throttle.ATTRIBUTE_NAME, _throttle);
		} catch (Exception e)
		{
			throw new ServletException("Unable to create Notifier", e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException
	{
		// check request performed here:
		if (_throttle != null)
		{
			// A SpeedLimitException thrown here stops the request before chain.doFilter.
			_throttle.checkRequest((HttpServletRequest) request);
		}
		// carry on
		chain.doFilter(request, response);
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy()
	{
	}

}
