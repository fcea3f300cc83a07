/*
 * Lets an object be configured from a FacesContext and report whether that happened.
 */
package com.lanbevio.jsp.beans;

import javax.faces.FacesException;
import javax.faces.context.FacesContext;

public interface ContextListener {
	void configureForContext(FacesContext context) throws FacesException;
	boolean isConfigured();
}
