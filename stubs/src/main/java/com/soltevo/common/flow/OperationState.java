/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

/**
 * The state of an operation: {@code RUNNING} until it ends, then {@code COMPLETE} or {@code FAILED}.
 */
public enum OperationState {
    RUNNING,
    COMPLETE,
    FAILED
}
