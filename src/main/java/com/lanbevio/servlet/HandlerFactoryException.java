/*
 * Exception for factory failures; since no handler is given, no handler name or error target is
 * recorded.
 */
package com.lanbevio.servlet;

public class HandlerFactoryException
    extends HandlerException
{
    public HandlerFactoryException(String message)
    {
        super(message);
    }

    public HandlerFactoryException(String message, Throwable e)
    {
        super(message, e);
    }
}
