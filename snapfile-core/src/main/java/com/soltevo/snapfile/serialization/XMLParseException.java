/*
 * Unchecked exception carrying a localized message and the underlying XML processing failure.
 */
package com.soltevo.snapfile.serialization;

public class XMLParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public XMLParseException(final String message, final Throwable t) {
        super(message, t);
    }
}
