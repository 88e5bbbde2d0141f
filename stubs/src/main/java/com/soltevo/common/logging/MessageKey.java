/*
 * Replacement of the maker's logging library, written from the project's callers.
 */
package com.soltevo.common.logging;

/**
 * A key of a localized message: implemented by enumerations annotated with {@link Bundle}.
 */
public interface MessageKey {

    /**
     * @return the name of the message's property in its bundle
     */
    String getPropertyName();
}
