/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow.soap;

import com.soltevo.common.flow.OperationState;

import java.io.Serializable;

/**
 * The state of an operation, and the base of the result beans that carry its outputs.
 */
public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private OperationState state;

    public OperationResult() {
    }

    public OperationState getState() {
        return state;
    }

    public void setState(OperationState state) {
        this.state = state;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return state == ((OperationResult) other).state;
    }

    @Override
    public int hashCode() {
        return state == null ? 0 : state.hashCode();
    }
}
