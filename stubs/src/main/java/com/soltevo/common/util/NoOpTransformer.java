/*
 * Replacement of the maker's utility library, written from the project's callers.
 */
package com.soltevo.common.util;

/**
 * The identity {@link Transformer}.
 */
public class NoOpTransformer<T> implements Transformer<T, T> {

    @Override
    public T transform(T t) {
        return t;
    }
}
