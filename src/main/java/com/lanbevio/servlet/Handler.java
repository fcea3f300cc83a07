/*
 * Handler contract: init with configuration, handle a request into a Target, then dispose.
 */
package com.lanbevio.servlet;

public interface Handler
{

	void init(ApplicationConfig config) throws HandlerRuntimeException;
	
    Handler getInstance();

    Target handle(HandlerRequest req, HandlerResponse res)
        throws HandlerException, HandlerRuntimeException;

    void dispose();
}
