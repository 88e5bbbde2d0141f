/*
 * Contract for turning arbitrary objects into XML strings and back.
 */
package com.soltevo.snapfile.serialization;

public interface ObjectSerializer {
    Object read(final String xmlFragment);

    String write(final Object object);
}
