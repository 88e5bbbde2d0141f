/*
 * Builds the restore step for a single ASM disk, which does no work of its own and only passes
 * control to the steps below it. For FULL scope it wraps every diskward step. For PARTIAL scope it
 * wraps the one diskward step, taken out of the set with getSingleMember, so a partial disk step
 * expects a single step beneath it.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class ASMDiskRestoreStepConstructor implements ChainingRestoreStepConstructor<ASMDisk, StorageComponent> {

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    @Override
    public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
        final RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
        // Matches an ASMDisk only in FULL or PARTIAL scope, mirroring the two cases the switch
        // below builds.
        return chainingRestoreStepConstructorKey.getStorageComponent() instanceof ASMDisk
                && (restoreScope == RestoreScope.FULL || restoreScope == RestoreScope.PARTIAL);
    }

    @Override
    public RestoreStep<ASMDisk, ?> constructChainingStep(
            ChainingRestoreStepConstructorKey<ASMDisk> chainingRestoreStepConstructorKey,
            Set<RestoreStep<StorageComponent, ?>> diskwardSteps) {
        final RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
        switch (restoreScope) {
            case FULL:
                return new NoOpChainingFullRestoreStep<ASMDisk, StorageComponent>(
                        chainingRestoreStepConstructorKey, diskwardSteps);
            case PARTIAL:
                return new NoOpChainingPartialRestoreStep<ASMDisk, StorageComponent>(
                        chainingRestoreStepConstructorKey,
                        CollectionUtils.getSingleMember(diskwardSteps));
            // Reached only for a scope that canConstructChainingStep would have rejected.
            default:
                throw new IllegalArgumentException();
        }
    }
}
