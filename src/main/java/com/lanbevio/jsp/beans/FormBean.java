package com.lanbevio.jsp.beans;

import com.lanbevio.util.DataTransferObject;

/**
 * This bean's purpose is to send data back to
 * the server as part of a form input.
 */
public interface FormBean extends ManagedBean, DataTransferObject {
}
