package com.lanbevio.util.http;

/**
 * Access to the attributes of a servlet request.
 */
public interface ServletRequestAttributes {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);
}
