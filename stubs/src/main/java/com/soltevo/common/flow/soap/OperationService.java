/*
 * Replacement of the maker's workflow library, written from the project's callers.
 */
package com.soltevo.common.flow.soap;

/**
 * Marker of a web service whose long operations run as workflows
 * (see {@link WorkflowOperation} and {@link WorkflowServiceFactoryBean}).
 */
public interface OperationService {
}
