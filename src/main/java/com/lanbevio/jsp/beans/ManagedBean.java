/*
 * Serializable bean marker holding three int constants: REQUIRED, OPTIONAL and CREATE.
 */
package com.lanbevio.jsp.beans;

import java.io.Serializable;

public interface ManagedBean extends Serializable {
	public final static int REQUIRED = -1;
	public final static int OPTIONAL =  0;
	public final static int CREATE   =  1;
}
