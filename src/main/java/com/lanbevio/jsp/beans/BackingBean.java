package com.lanbevio.jsp.beans;

/**
 * Placeholder for Backing beans.
 */
public interface BackingBean extends ManagedBean {
}
