/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

/**
 * Access to the operation whose tasks the current thread runs.
 */
public final class TaskUtils {

    private static final ThreadLocal<OperationId> CURRENT_OPERATION_ID = new ThreadLocal<>();

    private TaskUtils() {
    }

    /**
     * @return the id of the operation run by the current thread, or null outside an operation
     */
    public static OperationId currentOperationId() {
        return CURRENT_OPERATION_ID.get();
    }

    static void enterOperation(OperationId operationId) {
        CURRENT_OPERATION_ID.set(operationId);
    }

    static void leaveOperation() {
        CURRENT_OPERATION_ID.remove();
    }
}
