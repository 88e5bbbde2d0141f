/*
 * Replacement of the maker's command-line library, written from the project's callers.
 */
package com.soltevo.common.cli;

import com.soltevo.common.cli.enumeration.CliEnumTransformer;
import com.soltevo.common.cli.validator.ValidatorType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a parameter of a {@link CliCommand} method to the option {@code -<option>}.
 * {@code enumTransformer} maps tokens to enum constants; the default ({@code CliEnumTransformer.class} itself)
 * expects the constant name as written.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface CliParameter {
    String option();

    ValidatorType[] validators() default {};

    Class<? extends CliEnumTransformer> enumTransformer() default CliEnumTransformer.class;
}
