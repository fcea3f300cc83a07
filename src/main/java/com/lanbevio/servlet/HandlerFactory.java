/*
 * Supplies a Handler per request after init; handlers return through releaseHandler, and dispose
 * ends the factory.
 */
package com.lanbevio.servlet;

public interface HandlerFactory
{
    
    public void init(ApplicationConfig config) throws HandlerFactoryException;
    
    public Handler getHandler(HandlerRequest request)
        throws HandlerFactoryException;

    public void releaseHandler(Handler handler);

    public void dispose();
}
