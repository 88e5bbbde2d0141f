/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

/**
 * Converts a value of one type into a value of another.
 */
public interface Transformer<S, T> {

    T transform(S s);
}
