package com.lanbevio.util;

/**
 * An object that is stored in a map under its own key.
 */
public interface Mappable {

    /**
     * Returns the key under which this object is stored in its map.
     */
    Object getKey();
}
