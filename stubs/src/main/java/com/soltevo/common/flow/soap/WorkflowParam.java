/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow.soap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the workflow value that a parameter of a {@link WorkflowOperation} method starts as.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface WorkflowParam {

    String value();
}
