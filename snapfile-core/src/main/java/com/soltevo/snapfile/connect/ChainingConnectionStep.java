package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

/**
 * A connection step that chains upon other connection steps.
 *
 * @see ConnectionStep
 */
interface ChainingConnectionStep<T extends StorageComponent, U extends StorageComponent, V>
 extends ConnectionStep<T, V> {

    /**
     * Retrieves a set of steps that are upstream of this step.
     * <p>
     * A strongly typed variant of this method is {@link #getDiskwardSteps()}.
     * 
     * @return may not return <code>null</code>
     */
    public Set<ConnectionStep> getUntypedDiskwardSteps();

    /**
     * Retrieves a strongly typed set of steps that are upstream of this step.
     * 
     * @return may not return <code>null</code>
     */
    public Set<ConnectionStep<U, ?>> getDiskwardSteps();
}
