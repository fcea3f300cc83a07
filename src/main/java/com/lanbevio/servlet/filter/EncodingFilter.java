package com.lanbevio.servlet.filter;

import com.lanbevio.servlet.ApplicationConfig;
import com.lanbevio.servlet.HandlerRequest;
import com.lanbevio.servlet.HandlerResponse;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * This class is a servlet filter that sets the character set encoding of the request and response
 * from the filter configuration, e.g. for getting UTF-8 data in the URL.
 */
public class EncodingFilter extends AbstractFilter {

	// Public static fields

	/**
	 * Filter configuration parameter giving the encoding used for the request.
	 */
	public static final String REQUEST_ENCODING = "requestEncoding";

	/**
	 * Filter configuration parameter giving the encoding used for the response.
	 */
	public static final String RESPONSE_ENCODING = "responseEncoding";

	// Private static fields

	private static final String CLASS_NAME = EncodingFilter.class.getName();

	/**
	 * Initialises the filter attributes from the configuration.
	 */
	@Override
	protected void init(ApplicationConfig config) {
		// A parameter that is not configured stays null, and the matching setting is then skipped
		// in filter().
		requestEncoding = config.getInitParameter(REQUEST_ENCODING);
		responseEncoding = config.getInitParameter(RESPONSE_ENCODING);
	}

	/**
	 * Sets the character encoding of the request and response according to the configuration parameters.
	 */
	@Override
	protected boolean filter(HandlerRequest request, HandlerResponse response)
		throws IOException, ServletException {

		if (requestEncoding != null) {
			getLogger().logp(Level.FINEST, CLASS_NAME, "filter", "Setting Request Encoding to " + requestEncoding);
			// This must run before the request body or parameters are first read, or it has no
			// effect on them.
			request.setCharacterEncoding(requestEncoding);
		}
		if (responseEncoding != null) {
			getLogger().logp(Level.FINEST, CLASS_NAME, "filter", "Setting Response Encoding to " + responseEncoding);
			// This must run before the response writer is obtained, or it has no effect on the
			// output.
			response.setCharacterEncoding(responseEncoding);
		}
		// This filter never stops the chain.
		return true;
	}

	// Private fields
	private String requestEncoding;

	private String responseEncoding;
}
