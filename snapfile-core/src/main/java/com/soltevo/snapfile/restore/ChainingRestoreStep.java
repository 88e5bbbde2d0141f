package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

/**
 * A restore step that links to diskward steps. The getter drops generics so that steps of mixed
 * types fit in one set.
 */
interface ChainingRestoreStep<T extends StorageComponent,U extends StorageComponent,V extends RestoreStep>
        extends RestoreStep<T, V> {

    /**
     * Get the diskward restore steps with type information erased.
     *
     * @return the diskward restore steps
     */
    public Set<RestoreStep> getUntypedDiskwardSteps();
}
