/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

import java.io.File;

/**
 * A configuration property whose value is a file path.
 */
public class FileProperty extends ConfigProperty<File> {

    public FileProperty(String property, File defaultValue) {
        super(File.class, property, defaultValue);
    }

    public static ConfigProperty<File> fileProperty(String property, File defaultValue) {
        return new FileProperty(property, defaultValue);
    }
}
