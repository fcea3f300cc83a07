package com.lanbevio.jsp.beans;

/**
 * This bean's purpose is to trigger some action for the
 * MVC Controller, or Management Layer of the application.
 */
public interface ActionBean extends ManagedBean {
}
