package com.lanbevio.servlet;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Target that fetches the data at a URL and copies it to the client,
 * provided the content type is the expected one.
 *
**/
public class ProxyTarget extends Target {

    private final static String CLASS_NAME = ProxyTarget.class.getName();
    private final static Logger logger = Logger.getLogger(ProxyTarget.class.getPackage().getName());
    
    private URL url;
    private Target errorTarget = null;
    private String expectedContentType;

    
    /**
     * Constructor.
     * 
     * @param url the target url.
     * @param errorTarget target to use if the content type is not the expected one.
     * @param contentType the expected content type
     */
    
    public ProxyTarget(URL url, Target errorTarget, String contentType) {
        // Throws NullPointerException when url is null, before any field is set.
        super(url.toString());
        this.url = url;
        this.errorTarget = errorTarget;
        this.expectedContentType = contentType;
    }
    
    /**
     * @see com.lanbevio.servlet.Target#commit(com.lanbevio.servlet.HandlerRequest, com.lanbevio.servlet.HandlerResponse, javax.servlet.ServletContext)
     */
    
    public void commit(HandlerRequest request, HandlerResponse response, ServletContext context) throws ServletException, IOException {
        final String METHOD = "commit";
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed only within the same protocol, by the HttpURLConnection
            // rules.
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            String contentType = connection.getContentType();
            if (checkContentType(expectedContentType, contentType)) {
                response.setContentType(contentType);
                // A length of -1 from the connection means it is unknown.
                response.setContentLength(connection.getContentLength());
                // Headers are set before super.commit, which may commit the response.
                super.commit(request, response, context);
                long start = System.currentTimeMillis();
                ByteBuffer buffer = ByteBuffer.allocate(2048);
                ReadableByteChannel read = Channels.newChannel(connection.getInputStream());
                WritableByteChannel write =  Channels.newChannel(response.getOutputStream());
                int total = 0;
                // The loop ends when read returns -1 at end of stream. Each chunk is flipped for
                // writing, drained fully, then cleared for the next read.
                try {
                    while (read.read(buffer) != -1) {
                        buffer.flip();
                        while (buffer.hasRemaining()) {
                            total += write.write(buffer); 
                        }
                        buffer.clear();
                    }
                } finally {
                    // The upstream stream is closed on failure too, which releases its connection.
                    read.close();
                }
                write.close();
                // total is an int, so a transfer over 2 GB would overflow the logged count.
                logger.logp(Level.FINER, CLASS_NAME, METHOD, "{0}: Wrote {1} bytes, in {2} ms", new Object[] {url, Integer.valueOf(total), Long.valueOf(System.currentTimeMillis() - start)});
                return;
            }
            // else...
            logger.logp(Level.WARNING, CLASS_NAME, METHOD, "{0}: Expected: {1}, received: {2}", new Object[] {url, expectedContentType, contentType});
            connection.disconnect();
        } catch (IOException ioE) {
            // something went wrong; part of the response may already have been sent
            logger.logp(Level.WARNING, CLASS_NAME, METHOD, "{0}: Data transfer failed, sending 503 response", url);
            // best we can do. We might be closed now.
            response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            logger.logp(Level.WARNING, CLASS_NAME, METHOD, "Unable to retrieve data from connection", ioE);
            return;
        }
        // Unexpected content type
        if (errorTarget != null) {
            errorTarget.commit(request, response, context);
        } else {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Checks if the response content type is the same as the expected type
     * 
     * @param expectedType the content type that we expect
     * @param contentType the actual response content type
     * @return true if both are the same (ignoring any parameters), or the content type is null
     */
    
    private boolean checkContentType(String expectedType, String contentType) {
        if (contentType != null) {
            int idx = contentType.indexOf(';');
            // Parameters after ';' are ignored: "text/html; charset=UTF-8" matches "text/html".
            // expectedType must not be null.
            return expectedType.equalsIgnoreCase(idx == -1 ? contentType : contentType.substring(0, idx));
        }
        // no content type reported, so accept whatever we get
        return true;
    }    
}
