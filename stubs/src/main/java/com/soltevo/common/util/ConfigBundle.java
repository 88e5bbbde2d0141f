/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Application configuration read from a properties resource on the class path (Spring bean
 * {@code applicationConfigBundle}).
 */
public class ConfigBundle {

    private final String resource;
    private final Properties properties = new Properties();

    /**
     * @param classpathResource name of the properties resource on the class path, e.g. {@code snapfile.properties}
     * @throws IllegalArgumentException when the resource cannot be found or read
     */
    public ConfigBundle(String classpathResource) {
        if (classpathResource == null || classpathResource.trim().isEmpty()) {
            throw new IllegalArgumentException("No configuration resource given");
        }
        String name = classpathResource.trim();
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        this.resource = name;
        try (InputStream in = openResource(name)) {
            if (in == null) {
                throw new IllegalArgumentException("Configuration resource '" + name + "' not found on the class path");
            }
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read configuration resource '" + name + "': " + e.getMessage(), e);
        }
    }

    private static InputStream openResource(String name) {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            InputStream in = contextClassLoader.getResourceAsStream(name);
            if (in != null) {
                return in;
            }
        }
        ClassLoader ownClassLoader = ConfigBundle.class.getClassLoader();
        return ownClassLoader == null ? ClassLoader.getSystemResourceAsStream(name) : ownClassLoader.getResourceAsStream(name);
    }

    /**
     * @return the value of the property, or null when it is not set
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String toString() {
        return "ConfigBundle[" + resource + "]";
    }
}
