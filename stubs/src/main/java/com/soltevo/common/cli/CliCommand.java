/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of an {@link com.soltevo.common.cli.invocation.AbstractCliInvocable} as the command
 * {@code <executable> <command> [<subCommand>]}. An empty sub-command matches a command line without one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CliCommand {
    String command();

    String subCommand() default "";
}
