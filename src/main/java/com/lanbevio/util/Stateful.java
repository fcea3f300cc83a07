package com.lanbevio.util;

/**
 * Marks an object holding per-use state, which must be copied rather than shared.
 */
public interface Stateful {
}
