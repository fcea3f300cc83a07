package com.lanbevio.util;

/**
 * Marks an object that carries data between tiers.
 */
public interface DataTransferObject {
}
