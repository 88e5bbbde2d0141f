/*
 * Builds restore steps for BaseDevice storage components, both terminal steps that restore the
 * device itself and chaining steps that pass work on to LUN steps below it. The canConstruct
 * methods decide which keys this constructor accepts, and the construct methods then pick a step
 * class by restore scope. A full terminal step looks up its snapshot bucket once when it is built.
 * On execution it puts every base device it covers into a BaseDeviceSet and hands the set to
 * either the primary or the dataset snapshot controller. A partial terminal step coalesces its
 * extents and restores them through the primary controller; both controllers are shared by every
 * step built here.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("rawtypes")
class BaseDeviceRestoreStepConstructor implements TerminalRestoreStepConstructor<BaseDevice>,
        ChainingRestoreStepConstructor<BaseDevice, LUN> {

    /**
     * Used by full steps that restore from primary and by every partial step.
     */
    @LazilyAutowired
    private SnapDriveSnapshotController snapDriveSnapshotController;

    /**
     * Used only by full steps that do not restore from primary; dataset name, backup version and
     * copy id come from the step's protection parameters.
     */
    @LazilyAutowired
    private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

    @Override
    public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
        // Only FULL scope is offered for chaining, so a PARTIAL key is refused here even though
        // constructChainingStep has a PARTIAL branch.
        return chainingRestoreStepConstructorKey.getStorageComponent() instanceof BaseDevice &&
                chainingRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL;
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey) {
        if(!(terminalRestoreStepConstructorKey.getStorageComponent() instanceof BaseDevice)) {
            return false;
        }

        final RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
        // Scopes other than FULL and PARTIAL fall through the switch and are refused.
        switch(restoreScope) {
        case FULL:
            return true;
        case PARTIAL:
            // PARTIAL is accepted only from primary, because the partial step restores extents
            // through the primary snapshot controller alone.
            return terminalRestoreStepConstructorKey.getRestoreStepParameters().isFromPrimary();
        }
        return false;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        // LOW is returned for every key, whatever its scope or component.
        return Priority.LOW;
    }

    @SuppressWarnings({"incomplete-switch", "unchecked"})
    @Override
    public RestoreStep<BaseDevice, ?> constructChainingStep(
            ChainingRestoreStepConstructorKey<BaseDevice> chainingRestoreStepConstructorKey,
            Set<RestoreStep<LUN, ?>> diskwardSteps) {
        final RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
        switch(restoreScope) {
        case FULL:
            // The full chaining step keeps the whole set of diskward LUN steps.
            return new NoOpChainingFullRestoreStep(chainingRestoreStepConstructorKey, diskwardSteps);
        case PARTIAL:
            // A partial chaining step expects one diskward step, so the set is reduced to its
            // single member.
            return new NoOpChainingPartialRestoreStep<BaseDevice, LUN>(chainingRestoreStepConstructorKey,
                    CollectionUtils.getSingleMember(diskwardSteps));
        }
        // Reached for any scope other than FULL or PARTIAL.
        throw new IllegalArgumentException();
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    public RestoreStep<BaseDevice, ?> constructTerminalStep(
            TerminalRestoreStepConstructorKey<BaseDevice> terminalRestoreStepConstructorKey) {
        final RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
        switch(restoreScope) {
        case FULL:
            return new FullBaseDeviceRestoreStep(terminalRestoreStepConstructorKey);
        case PARTIAL:
            return new PartialBaseDeviceRestoreStep(terminalRestoreStepConstructorKey);
        }
        // Reached for any scope other than FULL or PARTIAL, matching canConstructTerminalStep,
        // which refuses such keys.
        throw new IllegalArgumentException();
    }

    class FullBaseDeviceRestoreStep extends AbstractTerminalFullRestoreStep<BaseDevice, FullBaseDeviceRestoreStep> {

        /**
         * Stays null when the key has no snap point; it is then passed as null to the controller
         * and compared as null when merging.
         */
        private TakenSnapshotBucket snapshotBucket;

        public FullBaseDeviceRestoreStep(
                TerminalRestoreStepConstructorKey<BaseDevice> terminalRestoreStepConstructorKey) {
            super(terminalRestoreStepConstructorKey);
            // The bucket is resolved once here for this step's own component, not again at
            // execution.
            if(terminalRestoreStepConstructorKey.getSnapPoint() != null) {
                snapshotBucket = terminalRestoreStepConstructorKey.getSnapPoint()
                        .findSnapshotBucketConsistentFor(getStorageComponent());
            }
        }

        @Override
        protected void doExecute() {
            final BaseDeviceSet baseDeviceSet = new BaseDeviceSet();
            // After merging, a step can cover several base devices, and they are all restored
            // together in one controller call.
            baseDeviceSet.addAll(getStorageComponents());

            // From primary, the snapshot bucket alone is enough; otherwise the dataset name,
            // backup version and copy id select the backup copy.
            if(getRestoreStepParameters().isFromPrimary()) {
                snapDriveSnapshotController.restoreBaseDevices(baseDeviceSet, snapshotBucket);
            } else {
                final DatasetProtectionParameters datasetProtectionParameters =
                        getRestoreStepParameters().getDatasetProtectionParameters();
                snapDriveDatasetSnapshotController.restoreBaseDevices(baseDeviceSet, snapshotBucket,
                        datasetProtectionParameters.getDatasetName(), datasetProtectionParameters.getBackupVersion(),
                        datasetProtectionParameters.getBackupCopyId());
            }
        }

        @Override
        public boolean canMergeWith(Step<BaseDevice, ?> step) {
            if(!(step instanceof FullBaseDeviceRestoreStep)) {
                return false;
            }

            final FullBaseDeviceRestoreStep other = (FullBaseDeviceRestoreStep) step;

            // Two steps merge only when their buckets are equal, where two nulls count as equal,
            // and either the bucket is related or both steps cover the same volumes. For example,
            // two steps with null buckets merge only if their volume sets are equal.
            return new EqualsBuilder().append(snapshotBucket, other.snapshotBucket).isEquals() &&
                    ((snapshotBucket != null && snapshotBucket.isRelated()) ||
                            VolumeCollectorVisitor.volumesFor(getStorageComponents()).equals(
                                    VolumeCollectorVisitor.volumesFor(other.getStorageComponents())));
        }

        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
            // Full base device steps always report file system restore as their single mechanism.
            return Collections.singleton(RestoreMechanism.FileSystemRestore);
        }
    }

    class PartialBaseDeviceRestoreStep extends AbstractTerminalPartialRestoreStep<BaseDevice, PartialBaseDeviceRestoreStep> {

        protected PartialBaseDeviceRestoreStep(
                TerminalRestoreStepConstructorKey<BaseDevice> terminalRestoreStepConstructorKey) {
            super(terminalRestoreStepConstructorKey);
        }

        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
            return Collections.singleton(RestoreMechanism.StorageSideFileRestore);
        }

        @Override
        void doExecute(ExtentList<BaseDevice> extentList) {
            // The coalesced list, not the list passed in, is what reaches the controller, together
            // with the step's first snap point.
            final ExtentList<BaseDevice> coalescedExtentList = extentList.coalesceExtents();
            snapDriveSnapshotController.restoreExtents(getFirstSnapPoint(), coalescedExtentList);
        }
    }
}
