/*
 * Replacement of the maker's logging library, written from the project's callers.
 */
package com.soltevo.common.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the properties bundle (base name on the class path) that holds the texts of a {@link MessageKey} enumeration.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bundle {
    String value();
}
