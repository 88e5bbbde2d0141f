/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow.soap;

import java.io.Serializable;

/**
 * Answer of a {@link WorkflowOperation}: the id under which the operation's result is asked for.
 */
public class OperationStartResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    public OperationStartResult() {
    }

    public OperationStartResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
