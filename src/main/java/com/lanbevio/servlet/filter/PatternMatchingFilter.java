package com.lanbevio.servlet.filter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * This class is an abstract base class for servlet filters that filter on a URI pattern. The filtering of the
 * parent class is only run if the servlet path matches the match pattern and does not match the exclude pattern.
 * Otherwise processing immediately continues with the next filter in the chain or, if there are no more filters,
 * to the servlet.
 */
public abstract class PatternMatchingFilter extends AbstractFilter {

	/**
	 * Sets the filter parameters from the configuration.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		super.init(filterConfig);
		String match = filterConfig.getInitParameter("matchPattern");
		String exclude = filterConfig.getInitParameter("excludePattern");

		try {
			if (match != null) {
				matchPattern = Pattern.compile(match);
			}
			if (exclude != null) {
				excludePattern = Pattern.compile(exclude);
			}
		}
		catch (PatternSyntaxException e) {
			throw new ServletException("Unable to compile pattern: " + e.getPattern(), e);
		}

	}

	/**
	 * Frees resources used by the filter.
	 */
	@Override
	public void destroy() {
		matchPattern = null;
		excludePattern = null;
	}

	/**
	 * Invokes the parent's <code>doFilter()</code> method if the servlet path matches the pattern.
	 * 
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public final void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {

		final String METHOD = "doFilter";

		// Get the servlet path
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		// The servlet path plus the path info is matched, e.g. "/app" + "/x/y" gives "/app/x/y".
		// The context path is not included.
		String path = request.getServletPath();
		if (request.getPathInfo() != null) {
			path = path + request.getPathInfo();
		}

		// The exclude pattern takes precedence over the match pattern.
		if (excludePattern != null && excludePattern.matcher(path).matches()) {
			getLogger().logp(Level.FINER, className(), "doFilter", "{0} matches exclude pattern {1}; skipping filter", new Object[] { path, excludePattern.pattern()});
		}

		else if (matchPattern == null || matchPattern.matcher(path).matches()) {
			getLogger().logp(Level.FINER, className(), "doFilter", "{0} matches {1}; invoking filter", new Object[] { path, matchPattern != null ? matchPattern.pattern() : ".*" });
			// This returns at once, so the chain is not run a second time below.
			filter(request, response, chain);
			return;
		}
		else {
			getLogger().logp(Level.FINER, className(), "doFilter", "{0} does not match {1}; skipping filter", new Object[] { path, matchPattern.pattern()});
		}

		chain.doFilter(request, response);
	}

	/**
	 * Filters a request whose path matches. By default this is AbstractFilter's doFilter, which
	 * calls filter(HandlerRequest, HandlerResponse); subclasses may override it to wrap the chain.
	 */
	protected void filter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException {
		super.doFilter(request, response, chain);
	}

	// Private fields
	private Pattern matchPattern;
	private Pattern excludePattern;
	
}
