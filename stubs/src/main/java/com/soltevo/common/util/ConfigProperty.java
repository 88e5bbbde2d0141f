/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.io.File;

/**
 * A typed configuration property with a default value, looked up in a {@link ConfigBundle}. Supported types:
 * Boolean, Integer, Long, Double, String and File.
 */
public class ConfigProperty<T> {

    private final Class<T> type;
    private final String property;
    private final T defaultValue;

    public ConfigProperty(Class<T> type, String property, T defaultValue) {
        if (type != Boolean.class && type != Integer.class && type != Long.class && type != Double.class
                && type != String.class && type != File.class) {
            throw new IllegalArgumentException("Unsupported configuration property type " + type.getName()
                    + " for property " + property);
        }
        this.type = type;
        this.property = property;
        this.defaultValue = defaultValue;
    }

    public static ConfigProperty<Boolean> booleanProperty(String property, boolean defaultValue) {
        return new ConfigProperty<>(Boolean.class, property, defaultValue);
    }

    public static ConfigProperty<Integer> intProperty(String property, int defaultValue) {
        return new ConfigProperty<>(Integer.class, property, defaultValue);
    }

    public static ConfigProperty<Long> longProperty(String property, long defaultValue) {
        return new ConfigProperty<>(Long.class, property, defaultValue);
    }

    /**
     * @return the property's value in the bundle, or the default value when it is absent or blank (or the bundle is
     *         null)
     * @throws IllegalArgumentException when the value cannot be converted to the property's type
     */
    public T lookup(ConfigBundle configBundle) {
        String value = configBundle == null ? null : configBundle.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return convert(value.trim());
    }

    private T convert(String value) {
        try {
            if (type == Boolean.class) {
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
                    throw new IllegalArgumentException("not true or false");
                }
                return type.cast(Boolean.valueOf(value));
            } else if (type == Integer.class) {
                return type.cast(Integer.valueOf(value));
            } else if (type == Long.class) {
                return type.cast(Long.valueOf(value));
            } else if (type == Double.class) {
                return type.cast(Double.valueOf(value));
            } else if (type == File.class) {
                return type.cast(new File(value));
            }
            return type.cast(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid value '" + value + "' of configuration property " + property
                    + " (expected " + type.getSimpleName() + ")", e);
        }
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return the property's name
     */
    public String getProperty() {
        return property;
    }

    @Override
    public String toString() {
        return property;
    }
}
