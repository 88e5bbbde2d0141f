/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

/**
 * Implemented by exceptions that carry an error a client may see. When such an exception (or an exception
 * caused by it) fails an operation, the engine hands its error to the operation's result if that result is a
 * {@link ClientAccessibleErrorContainer}.
 *
 * @param <T> the type of the error
 */
public interface ClientAccessibleErrorProvider<T> {

    T getClientAccessibleError();
}
