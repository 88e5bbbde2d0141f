/*
 * Builds terminal disconnection steps for host volume groups, the last layer of the disconnection
 * chain. Each step records the group's clone state when it is built. When executed with the
 * connected groups, it uses that state to pick one SnapDrive controller call. For a clone, the
 * cloneSplitDestroyOperation flag chooses between clone-split destroy and snap disconnect. A
 * non-clone group is storage-deleted, and an unknown state stops with an assertion failure. Steps
 * whose clone state is equal can be merged, and merging pools their host volume groups into one
 * step.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.common.visitors.CloneStateGetterVisitor;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.snapdrive.clonesplit.SnapDriveCloneSplitController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Builds terminal disconnection steps for disconnection of Host Volume Groups.
 */
@Component
class HostVolumeGroupDisconnectionStepConstructor implements TerminalDisconnectionStepConstructor<HostVolumeGroup> {
    @Autowired
    private SnapDriveSnapshotController snapDriveSnapshotController;
    
    @Autowired
    private SnapDriveCloneSplitController snapDriveCloneSplitController;

    @Override
    public DisconnectionStep<HostVolumeGroup, ?> constructTerminalStep(HostVolumeGroup sourceStorageComponent, DiscoverySession discoverySession, boolean cloneSplitDestroyOperation) {
        return new HostVolumeGroupDisconnectionStep(sourceStorageComponent, discoverySession, cloneSplitDestroyOperation);
    }

    @Override
    public boolean canConstruct(StorageComponent storageComponent) {
        return storageComponent instanceof HostVolumeGroup;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }
    
    /**
     * Step which disconnects {@link com.soltevo.snapfile.model.HostVolumeGroup}s through the SnapDrive controllers.
     */
    private class HostVolumeGroupDisconnectionStep extends AbstractTerminalDisconnectionStep<HostVolumeGroup, HostVolumeGroupDisconnectionStep> {
        /**
         * Read once from the group in the constructor. It decides which controller call
         * doTerminalExecute makes and is the value canMergeWith compares.
         */
        private CloneState cloneState; 
        /**
         * Only matters for clones: when true, the clone-split controller's destroy call is used
         * instead of the snapshot controller's disconnect.
         */
        boolean cloneSplitDestroyOperation;

        private HostVolumeGroupDisconnectionStep(HostVolumeGroup hostVolumeGroup, DiscoverySession discoverySession, boolean cloneSplitDestroyOperation) {
            super(hostVolumeGroup, discoverySession);
            this.cloneState = CloneStateGetterVisitor.getCloneState(hostVolumeGroup);
            this.cloneSplitDestroyOperation = cloneSplitDestroyOperation;
        }

        @Override
        public void doTerminalExecute(Set<HostVolumeGroup> connectedHostVolumeGroups) {
            // Example: a clone group with the flag false goes to snapDisconnectHostVolumeGroups. A
            // non-clone group goes to storageDeleteHostVolumeGroups whatever the flag is.
            switch(this.cloneState) {
            case CLONE:
                if (cloneSplitDestroyOperation) {
                    snapDriveCloneSplitController.cloneSplitDestroyHostVolumeGroups(connectedHostVolumeGroups);
                } else {
                    snapDriveSnapshotController.snapDisconnectHostVolumeGroups(connectedHostVolumeGroups);
                }
                break;
            case NOT_CLONE:
                snapDriveSnapshotController.storageDeleteHostVolumeGroups(connectedHostVolumeGroups);
                break;
            case UNKNOWN:
                // Assert.isTrue(false, ...) always throws IllegalArgumentException with this
                // message, so an unknown state ends the disconnection before any controller is
                // called.
                Assert.isTrue(false, "Unknown clone state for " + connectedHostVolumeGroups + ". Cannot disconnect.");
            }
        }

        @Override
        public boolean canMergeWith(Step<HostVolumeGroup, ?> step) {
            // Only another step of this same inner class can merge, so steps from other
            // constructors never combine with it.
            if (!(step instanceof HostVolumeGroupDisconnectionStep)) {
                return false;
            } else {
                HostVolumeGroupDisconnectionStep rhs = (HostVolumeGroupDisconnectionStep)step;
                return new EqualsBuilder()
                        .append(this.cloneState, rhs.cloneState)
                        .isEquals();
            }
        }

        @Override
        public void mergeWith(HostVolumeGroupDisconnectionStep step) {
            // Adds the other step's groups to this step's component set, so that executing this
            // step also covers them.
            getStorageComponents().addAll(step.getStorageComponents());
        }

        @Override
        protected Class<HostVolumeGroup> getStorageComponentClass() {
            return HostVolumeGroup.class;
        }
    }
}
