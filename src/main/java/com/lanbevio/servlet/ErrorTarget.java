package com.lanbevio.servlet;

import com.lanbevio.util.Assert;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Response target with an HTTP status code indicating an error.
 *
 */
public class ErrorTarget extends Target {

    /**
     * Error message for response.
     */
    private final String message;

    /**
     * @param errorCode defining response code.
     * @throws IllegalArgumentException if status is not an HTTP error code.
     */
    public ErrorTarget(int errorCode) throws IllegalArgumentException {
        this(errorCode,null);
    }

    /**
     * @param errorCode defining response code.
     * @param message message for response.
     * @throws IllegalArgumentException if status is not an HTTP error code.
     */
    public ErrorTarget(int errorCode, String message)
        throws IllegalArgumentException {
        // The pseudo URI names the code, for example "error:404", and is used as the target's
        // identity.
        super("error:"+ errorCode);
        setStatus(errorCode);
        this.message=message;
    }

    /**
     * Sets error code.
     * @param status defining response code.
     * @throws IllegalArgumentException if status is not an HTTP error code.
     */
    public void setStatus(int status) throws IllegalArgumentException {
        // Only 4xx and 5xx codes are accepted, 400 to 599 inclusive; the constructor also passes
        // through this override.
        Assert.argument(status >= HttpServletResponse.SC_BAD_REQUEST, null);
        Assert.argument(status < 600, null);
        super.setStatus(status);
    }

    /**
     * @throws ServletException.
     * @throws IOException.
     */
    public void commit(HandlerRequest request, HandlerResponse response, ServletContext context)
        throws ServletException, IOException {
        // super.commit runs first, then sendError commits the response with the status and
        // optional message.
        super.commit(request,response,context);
        if (message!=null) {
            HandlerUtils.logger.logp(Level.FINE,getClass().getName(),"commit","Sending error {0}: {1}",
                    new Object[]{String.valueOf(getStatus()),message});
            response.sendError(getStatus(),message);
        } else {
            HandlerUtils.logger.logp(Level.FINE,getClass().getName(),"commit","Sending error {0}",String.valueOf(getStatus()));
            response.sendError(getStatus());
        }
    }

    /**
     * Always throws since this target has no equivalent URI.
     */
    public String getTargetURI(HandlerRequest request, ServletContext context)
        throws UnsupportedOperationException {
        // No URI exists for an error target, so this always throws.
        throw Assert.unsupported("Error target has no URI equivalent");
    }
}
