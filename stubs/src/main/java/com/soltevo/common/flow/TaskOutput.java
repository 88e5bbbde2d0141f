/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter {@code getX} of a {@link Task}: after the task has run, its value becomes the workflow
 * value named {@code x}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskOutput {

    /**
     * @return whether the value may feed task inputs whose type is a subtype of the getter's declared type
     *         (checked against the value's runtime class)
     */
    boolean downcastable() default false;
}
