/*
 * Loads a properties resource from the class path once, during construction, and answers
 * getProperty from JVM system properties first, falling back to the loaded values. A missing
 * resource or a read failure ends construction with a LanbevioException.
 */
package com.lanbevio.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties read from <code>&lt;baseName&gt;.properties</code> on the class path, where a system
 * property of the same key takes precedence.
 */
public class SystemBackedProperties extends Properties {

    public SystemBackedProperties(String baseName) throws LanbevioException {
        String resource = baseName + ".properties";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A thread with no context class loader falls back to the loader of this class.
        if (loader == null)
            loader = SystemBackedProperties.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null)
            throw new LanbevioException(resource + " not found on the class path", null);
        try {
            try {
                load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new LanbevioException("Unable to read " + resource, e);
        }
    }

    public String getProperty(String key) {
        String value = System.getProperty(key);
        // A system property wins over the file, so running with -Dkey=x returns x whatever the
        // file holds.
        return (value != null) ? value : super.getProperty(key);
    }
}
