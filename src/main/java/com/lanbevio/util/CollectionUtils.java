package com.lanbevio.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** Adapts an enumeration to an iterator, which does not support remove. */
    public static Iterator iterator(Enumeration enumeration) {
        // The whole enumeration is copied into a list first, so it is consumed at once.
        return Collections.list(enumeration).iterator();
    }

    /**
     * Returns a shallow copy of the map, which may be changed without affecting the original when
     * <code>modifiable</code> is true, or is unmodifiable otherwise.
     */
    @SuppressWarnings("unchecked")
    public static Map clone(Map map, boolean modifiable) {
        // A null map throws NullPointerException here.
        Map copy = new HashMap(map);
        return modifiable ? copy : Collections.unmodifiableMap(copy);
    }
}
