/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

/**
 * One step of a workflow. The engine creates a task through the Spring bean factory, sets its
 * {@link TaskInput} properties, calls {@link #execute()} and then reads its {@link TaskOutput} properties.
 */
public interface Task {

    void execute() throws Exception;
}
