/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

/**
 * A mutable holder of a value (for example a value set from within an anonymous class, or a Spring bean filled
 * later).
 */
public class Wrapper<T> {

    private T wrapped;

    public T getWrapped() {
        return wrapped;
    }

    public void setWrapped(T wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public String toString() {
        return String.valueOf(wrapped);
    }
}
