/*
 * Replacement of the maker's Spring extensions, written from the project's callers.
 */
package com.soltevo.common.spring.lazilyautowire;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;

/**
 * Autowires by type, resolving the bean on first use rather than at injection time (Spring's {@link Autowired} with
 * {@link Lazy}).
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Autowired
@Lazy
public @interface LazilyAutowired {
}
