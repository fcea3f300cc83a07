/*
 * Captures a servlet response's body in memory, with characters going through the writer and bytes
 * through the output stream. Status and error calls are still passed on to the wrapped response,
 * and the last status code is remembered. Calling toString flushes the writer and joins both
 * buffers into one string.
 */
package com.lanbevio.util.http;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Buffers the body written through it instead of sending it, and records the status, which is
 * 200 unless set.
 */
public class CharResponseWrapper extends HttpServletResponseWrapper {

    private final CharArrayWriter buffer = new CharArrayWriter();
    private final PrintWriter writer = new PrintWriter(buffer);
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int statusCode = SC_OK;

    public CharResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatus(int status) {
        statusCode = status;
        super.setStatus(status);
    }

    public void sendError(int status) throws IOException {
        statusCode = status;
        super.sendError(status);
    }

    public void sendError(int status, String message) throws IOException {
        statusCode = status;
        super.sendError(status, message);
    }

    public PrintWriter getWriter() {
        return writer;
    }

    /** Bytes are buffered too, and read as text of the response's encoding. */
    public ServletOutputStream getOutputStream() {
        // Every call returns a new stream, but all of them write into the one shared byte buffer.
        // isReady always reports true because a write never blocks.
        return new ServletOutputStream() {
            public void write(int b) {
                bytes.write(b);
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener(WriteListener listener) {
            }
        };
    }

    /**
     * Only moves pending characters into the in-memory buffer, and nothing reaches the wrapped
     * response.
     */
    public void flushBuffer() {
        writer.flush();
    }

    /** Returns the buffered body. */
    public String toString() {
        writer.flush();
        try {
            // Characters always come before bytes in the result, whatever order they were written
            // in. An encoding the JVM does not know becomes an IllegalStateException.
            return buffer.toString() + bytes.toString(getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
