package com.lanbevio.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * A {@link Target} subclass that produces output from a {@link Writer}.
 * The MIME type is obtained from the <code>Writer</code> and the HTTP status code is
 * supplied on construction; both are set when the target is "committed". Useful if you
 * want your {@link Handler}s to work internally with XML, but leave it to the response
 * handling mechanism to generate the output.
 * <p>Writes directly to the response rather than dispatching to a servlet or JSP; the
 * response mechanism is managed entirely within this class.
 */
public class WriterTarget extends Target {
    private static final long serialVersionUID = 106L;
    private static final String NAME = WriterTarget.class.getName();

    private Writer writer;
    private Target errorTarget;
    private Logger logger;

    /** Convenience constructor for a Document writer. */
    public WriterTarget(Document document) {
        this(new DocumentWriter(document));
    }

    /**
     * Convenience constructor for a Document writer.
     * @param statusCode the HTTP status code to send.
     */
    public WriterTarget(Document document, int statusCode) {
        this(new DocumentWriter(document), statusCode);
    }

    public WriterTarget(Document document, int statusCode, Target errorTarget) {
        this(new DocumentWriter(document), statusCode, errorTarget);
    }

    public WriterTarget(Writer writer) {
        this(writer, HttpServletResponse.SC_OK, null);
    }

    public WriterTarget(Writer writer, Target errorTarget) {
        this(writer, HttpServletResponse.SC_OK, errorTarget);
    }

    /**
     * @param statusCode the HTTP status code to send.
     */
    public WriterTarget(Writer writer, int statusCode) {
        this(writer, statusCode, null);
    }

    /**
     * @param statusCode the HTTP status code to send.
     */
    public WriterTarget(Writer writer, int statusCode, Target errorTarget) {
        // No URI is set, so hashCode, equals and toString throw NullPointerException on a
        // WriterTarget.
        super();
        this.writer = writer;
        this.errorTarget = errorTarget;
        logger = Logger.getLogger(NAME);
        setStatus(statusCode);
    }

    /**
     * Commits this target by writing the writer's output to the response.
     * If a {@link ServletException} is thrown from {@link Writer#write(PrintWriter)}, the
     * exception is logged and the error target is committed, or a 500 INTERNAL_SERVER_ERROR
     * is sent to the client if there is none.
     * @param request the current <code>HttpServletRequest</code> instance.
     * @param response the current <code>HttpServletResponse</code> instance.
     * @param context the servlet context.
     */
    public void commit(HandlerRequest request, HandlerResponse response, ServletContext context)
        throws ServletException, IOException
    {
        try {
            // The content type is set before getWriter, because the response charset is fixed once
            // the writer is obtained.
            response.setContentType(writer.getContentType());
            // The status and headers are set before the body is written, which may commit the
            // response.
            super.commit(request, response, context);
            writer.write(response.getWriter());
        }
        catch (ServletException e) {
            logger.log(Level.SEVERE, "Unable to write results", e);
            if (errorTarget != null) {
                // Partial output may already have been written before the error target runs.
                errorTarget.commit(request, response, context);
            }
            else {
                // Plain 500 is the fallback when no error target is given; it is not caught, so it
                // can fail on a committed response.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    // Inner classes

    /** Defines the result of the request handler in a pluggable manner. */
    public interface Writer {

        /**
         * Writes some output to the supplied writer.
         *
         * @param out the Writer the content should be written to.
         * @throws ServletException if the output cannot be written.
         */
        void write(PrintWriter out) throws ServletException;

        /** Returns the MIME type eg. "text/html" */
        String getContentType();

    }

    /**
     * A simple implementation of the {@link Writer} interface that outputs a supplied
     * {@link org.w3c.dom.Document Document} using an XML transformer.
     * <p><b>Note:</b> this class uses JAXP directly, creating a new Transformer for
     * each write.
     */
    public static class DocumentWriter implements Writer {

        private static final String MIME_TYPE = "application/xml; charset=UTF-8";
        private Document toWrite;

        public DocumentWriter(Document toWrite) {
            this.toWrite = toWrite;
        }

        public String getContentType() { return MIME_TYPE; }

        public void write(PrintWriter out) throws ServletException {
            try {
                Result result = new StreamResult(out);
                Source source = new DOMSource(toWrite);
                // A new transformer is created on every call, since Transformer instances are not
                // thread-safe.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(source, result);
            }
            catch (Exception e) {
                throw new ServletException(e);
            }
        }

    }

}
