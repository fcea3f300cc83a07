package com.lanbevio.servlet.filter;

import com.lanbevio.util.Loggers;
import com.lanbevio.util.MethodLogger;
import com.lanbevio.util.http.CharResponseWrapper;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is a filter that transforms a specified pattern of XML responses using an XSLT transformation.
 * 
 */
public class TransformFilter extends PatternMatchingFilter {

	/**
	 * Transforms XML if the response status code matches one of the specified codes and the content type is XML.
	 */
	public void filter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		MethodLogger mLogger = Loggers.getMethodLogger(this, "doMatchingFilter");

		// Save response but don't commit it
		CharResponseWrapper wrapper = new CharResponseWrapper((HttpServletResponse) response);
		// The downstream output is buffered in the wrapper, so nothing is sent until it is copied
		// to the real response below.
		chain.doFilter(request, wrapper);
		PrintWriter out = response.getWriter();

		Integer code = new Integer(wrapper.getStatusCode());
		// The status code must be listed and the content type must contain the text "xml";
		// otherwise the buffered body passes through unchanged.
		if (!responseCodes.contains(code) || wrapper.getContentType() == null || wrapper.getContentType().indexOf("xml") == -1) {
			mLogger.finer("Not transforming. ContentType=" + wrapper.getContentType() + ", status=" + code);
			out.write(wrapper.toString());
		}
		else {
			mLogger.finer("Transforming XML response");

			/* Now modify the content type if required and transform the XML */
			if (finalContentType != null) {
				// The content type is changed before the transformed body is written.
				response.setContentType(finalContentType);
			}

			StringReader sr = new StringReader(wrapper.toString());
			Source xmlSource = new StreamSource(sr);

			try {
				// Templates are shared, so a new Transformer is created for each request.
				Transformer transformer = templates.newTransformer();
				CharArrayWriter caw = new CharArrayWriter();
				StreamResult result = new StreamResult(caw);
				transformer.transform(xmlSource, result);

				String transformed = caw.toString();
				// The length is counted in bytes of the encoding that the response's writer uses.
				response.setContentLength(transformed.getBytes(response.getCharacterEncoding()).length);
				out.write(transformed);
			}
			catch (TransformerConfigurationException e) {
				throw new ServletException("Unable to transform response", e);
			}
			catch (TransformerException e) {
				throw new ServletException("Unable to transform response", e);
			}
		}
	}

	/**
	 * Sets up the filter from the configuration, including compiling the transform.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);

		/* Set the response codes to match if specified */
		responseCodes = new HashSet();
		String codes = config.getInitParameter("responseCodes");
		if (codes != null) {
			// Codes may be separated by commas or spaces; an empty list matches no response.
			StringTokenizer tokenizer = new StringTokenizer(codes, ", ");
			while (tokenizer.hasMoreTokens()) {
				String code = tokenizer.nextToken();
				try {
					responseCodes.add(new Integer(code));
				}
				catch (NumberFormatException numbE) {
					throw new ServletException("Response code is not a valid integer: " + code, numbE);
				}
			}
		}
		else {
			// When responseCodes is not configured, only 200 responses are transformed.
			responseCodes.add(new Integer(HttpServletResponse.SC_OK));
		}

		// Compile the stylesheet
		String stylesheet = config.getInitParameter("stylesheet");
		InputStream stream = config.getServletContext().getResourceAsStream(stylesheet);
		Source styleSource = new StreamSource(stream);

		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// The resolver must be set before compiling, so that imports and includes inside the
			// stylesheet are read from the servlet context.
			factory.setURIResolver(new ServletContextURIResolver());
			try {
				templates = factory.newTemplates(styleSource);
			}
			finally {
				// The stylesheet's stream is closed whether or not it compiles.
				if (stream != null) stream.close();
			}
		}
		catch (Exception e) {
			throw new ServletException("Unable to process stylesheet: " + stylesheet + ", " + e.getMessage(), e);
		}

		finalContentType = config.getInitParameter("contentType");
	}

	// Private class to resolve stylesheet relative to servlet context
	private class ServletContextURIResolver implements URIResolver {

		// Resolves the local URI (file) to a stream source for parsing
		@Override
		public Source resolve(String href, String base) throws TransformerException {
			// Any href or base starting with "http" is left to the default resolver by returning
			// null.
			if (!href.startsWith("http") && (base == null || !base.startsWith("http"))) {
				return new StreamSource(getConfig().getServletContext().getResourceAsStream(href));
			}
			return null;
		}

	}

	// Private fields
	private Set responseCodes;

	private Templates templates;

	private String finalContentType;
}
