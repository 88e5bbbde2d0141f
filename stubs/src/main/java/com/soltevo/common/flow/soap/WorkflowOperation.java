/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow.soap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an abstract method of an operation service that starts a workflow and returns an
 * {@link OperationStartResult} at once.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WorkflowOperation {

    /**
     * @return the class path resource of the workflow's XML, e.g. {@code com/example/flow/doIt.xml}
     */
    String value();
}
