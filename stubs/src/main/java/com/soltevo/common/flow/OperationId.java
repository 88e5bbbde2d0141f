/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

/**
 * The identity of one run of a workflow.
 */
public final class OperationId {

    private final String id;

    public OperationId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OperationId && id.equals(((OperationId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
