/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

/**
 * Implemented by operation results that carry the error of a failed operation
 * (see {@link ClientAccessibleErrorProvider}).
 *
 * @param <T> the type of the error
 */
public interface ClientAccessibleErrorContainer<T> {

    T getClientAccessibleError();

    void setClientAccessibleError(T clientAccessibleError);
}
