/*
 * Builds restore steps for a whole host-mounted file system. A terminal step is offered only for
 * FULL scope, and only when the host volume group below the file system, if there is one, and
 * every base device below it were also calculated as FULL. That step restores the file system
 * storage-side from its snapshot bucket, through the primary or dataset controller. Chaining steps
 * are no-op wrappers over diskward file-system-store steps. Terminal steps with equal parameters
 * and buckets are merged, except on Windows.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.FileSystemStore;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This component constructs {@link RestoreStep}s for an entire {@link
 * HostMountedFileSystem}. Full restores restore the snapshot bucket to the
 * {@link HostMountedFileSystem}.
 */
@Component
class HostMountedFileSystemRestoreStepConstructor implements TerminalRestoreStepConstructor<HostMountedFileSystem>,
        ChainingRestoreStepConstructor<HostMountedFileSystem, FileSystemStore> {
    /**
     * Consulted only to block step merging on Windows.
     */
    @Autowired
    private OperatingSystem operatingSystem;
    @LazilyAutowired
    private SnapDriveSnapshotController snapDriveSnapshotController;
    @LazilyAutowired
    private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

    /**
     * Only FULL-scope file system components are accepted for chaining.
     */
    @Override
    public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
        return ((chainingRestoreStepConstructorKey.getStorageComponent() instanceof HostMountedFileSystem) && (chainingRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL));
    }

    /**
     * Runs a series of checks and declines at the first failure: the component type, then its own
     * scope, then the host volume group's scope, then the merged scope of the base devices. For
     * example, a FULL file system on a volume group calculated as PARTIAL is declined.
     */
    @Override
    public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey) {
        if (!(terminalRestoreStepConstructorKey.getStorageComponent() instanceof HostMountedFileSystem)) {
            return false;
        }

        RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();

        if (restoreScope != RestoreScope.FULL) {
            return false;
        }

        HostMountedFileSystem hostMountedFileSystem = (HostMountedFileSystem) terminalRestoreStepConstructorKey.getStorageComponent();
        // Keyed by storage component. Each lookup below uses its result directly, so the map is
        // expected to hold an entry for the volume group and for every base device found.
        Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations = terminalRestoreStepConstructorKey.getRestoreScopeCalculations();

        // Check the host volume group's restore scope.
        HostVolumeGroup hostVolumeGroup = ModelUtils.firstDiskwardStorageComponentOfType(HostVolumeGroup.class, hostMountedFileSystem);

        // A file system with no volume group below it skips this check.
        if (hostVolumeGroup != null) {
            RestoreScopeCalculation hostVolumeGroupRestoreScopeCalculation = restoreScopeCalculations.get(hostVolumeGroup);

            if (hostVolumeGroupRestoreScopeCalculation.getScope() != RestoreScope.FULL) {
                return false;
            }
        }

        // Make sure all of the base devices are FULL restore scope.
        Set<BaseDevice> baseDevices = ModelUtils.allDiskwardStorageComponentsOfType(BaseDevice.class, hostMountedFileSystem);
        // The scopes are collected into a set and merged, and the merged result must be FULL.
        Set<RestoreScope> baseDeviceRestoreScopes = new HashSet<RestoreScope>();

        for (BaseDevice baseDevice : baseDevices) {
            RestoreScopeCalculation baseDeviceRestoreScopeCalculation = restoreScopeCalculations.get(baseDevice);

            baseDeviceRestoreScopes.add(baseDeviceRestoreScopeCalculation.getScope());
        }

        if (RestoreScope.merge(baseDeviceRestoreScopes) != RestoreScope.FULL) {
            return false;
        }

        return true;
    }

    @Override
    public RestoreStep<HostMountedFileSystem, ?> constructChainingStep(ChainingRestoreStepConstructorKey<HostMountedFileSystem> chainingRestoreStepConstructorKey,
            Set<RestoreStep<FileSystemStore, ?>> diskwardSteps) {
        // For FULL scope the no-op step wraps all diskward steps, while for PARTIAL it expects a
        // single diskward step, taken through getSingleMember.
        RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();

        switch (restoreScope) {
            case FULL:
                return new NoOpChainingFullRestoreStep<HostMountedFileSystem, FileSystemStore>(chainingRestoreStepConstructorKey, diskwardSteps);

            case PARTIAL:
                return new NoOpChainingPartialRestoreStep<HostMountedFileSystem, FileSystemStore>(chainingRestoreStepConstructorKey, CollectionUtils.getSingleMember(diskwardSteps));
        }

        // Any scope other than FULL or PARTIAL is rejected.
        throw new IllegalArgumentException();
    }

    /**
     * No checks are made here; this relies on canConstructTerminalStep having accepted the key.
     */
    @Override
    public RestoreStep<HostMountedFileSystem, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<HostMountedFileSystem> terminalRestoreStepConstructorKey) {
        return new HostMountedFileSystemRestoreStep(terminalRestoreStepConstructorKey);
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    /**
     * Restores a {@link HostMountedFileSystem} using file system snaprestore.
     */
    private class HostMountedFileSystemRestoreStep extends AbstractTerminalFullRestoreStep<HostMountedFileSystem, HostMountedFileSystemRestoreStep> {
        /**
         * The bucket consistent for this file system in the key's snap point, left null when the
         * key has none.
         */
        TakenSnapshotBucket snapshotBucket;

        HostMountedFileSystemRestoreStep(final TerminalRestoreStepConstructorKey<HostMountedFileSystem> terminalRestoreStepConstructorKey) {
            super(terminalRestoreStepConstructorKey);

            if (terminalRestoreStepConstructorKey.getSnapPoint() != null) {
                this.snapshotBucket = terminalRestoreStepConstructorKey.getSnapPoint().findSnapshotBucketConsistentFor(this.getStorageComponent());
            }
        }

        @Override
        public void doExecute() {
            // A restore from primary uses the snapshot controller. Otherwise the dataset
            // controller is given the dataset name, backup version and copy id.
            if (this.getRestoreStepParameters().isFromPrimary()) {
                HostMountedFileSystemRestoreStepConstructor.this.snapDriveSnapshotController.restoreHostMountedFileSystems(this.getStorageComponents(), this.snapshotBucket);
            } else {
                DatasetProtectionParameters datasetProtectionParameters = this.getRestoreStepParameters().getDatasetProtectionParameters();

                HostMountedFileSystemRestoreStepConstructor.this.snapDriveDatasetSnapshotController.restoreHostMountedFileSystems(this.getStorageComponents(), this.snapshotBucket,
                        datasetProtectionParameters.getDatasetName(), datasetProtectionParameters.getBackupVersion(), datasetProtectionParameters.getBackupCopyId());
            }
        }

        @Override
        public boolean canMergeWith(Step<HostMountedFileSystem, ?> restoreStep) {
            // Can't merge with another step that isn't a host mounted file system restore step.
            if (!(restoreStep instanceof HostMountedFileSystemRestoreStep)) {
                return false;
            }

            // On Windows no two steps merge, so each file system gets its own step and its own
            // controller call.
            if (HostMountedFileSystemRestoreStepConstructor.this.operatingSystem.isWindows()) {
                return false;
            }

            HostMountedFileSystemRestoreStep other = (HostMountedFileSystemRestoreStep) restoreStep;

            // If the restore parameters and snapshot buckets are the same, then we can merge the steps.
            return (new EqualsBuilder().append(this.getRestoreStepParameters(), other.getRestoreStepParameters()).append(this.snapshotBucket, other.snapshotBucket).isEquals());
        }

        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
            return Collections.singleton(RestoreMechanism.FileSystemRestore);
        }

        /**
         * Reports MEDIUM as its terminating priority, above the LOW priority this constructor
         * gives for its keys.
         */
        @Override
        public Priority getTerminatingPriority() {
            return Priority.MEDIUM;
        }
    }
}
