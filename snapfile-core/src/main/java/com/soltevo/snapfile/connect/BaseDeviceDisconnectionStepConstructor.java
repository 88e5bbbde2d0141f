/*
 * Builds terminal disconnection steps for base devices. Each step records the device's clone state
 * and a clone-split-destroy flag when it is built. The superclass runs it only for devices whose
 * LUN the discovery session still finds. Clones are then split and destroyed or disconnected, and
 * non-clones are deleted from storage. Steps merge only with steps of equal clone state, pooling
 * their devices so one controller call covers them all.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.common.visitors.CloneStateGetterVisitor;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.LUN;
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

@Component
class BaseDeviceDisconnectionStepConstructor implements TerminalDisconnectionStepConstructor<BaseDevice> {

    /** The snap drive snapshot controller. */
    @Autowired
    private SnapDriveSnapshotController snapDriveSnapshotController;

    /** The snap drive clone split controller. */
    @Autowired
    private SnapDriveCloneSplitController snapDriveCloneSplitController;

    /**
     * {@inheritDoc}
     */
    public DisconnectionStep<BaseDevice, ?> constructTerminalStep(BaseDevice sourceStorageComponent,
                                                                  DiscoverySession discoverySession,
                                                                  boolean cloneSplitDestroyOperation) {
        // The clone-split-destroy choice is fixed per step when it is built.
        return new BaseDeviceDisconnectionStep(sourceStorageComponent, discoverySession, cloneSplitDestroyOperation);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canConstruct(StorageComponent storageComponent) {
        // Accepts every BaseDevice, including a subclass instance.
        return (storageComponent instanceof BaseDevice);
    }

    /**
     * {@inheritDoc}
     */
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }


    /**
     * @see AbstractTerminalDisconnectionStep
     */
    private class BaseDeviceDisconnectionStep extends AbstractTerminalDisconnectionStep<BaseDevice, BaseDeviceDisconnectionStep> {
        /**
         * Read once from the constructing device. It decides both the action taken in
         * doTerminalExecute and whether steps may merge.
         */
        private CloneState cloneState;
        /**
         * Not compared in canMergeWith, so a merged step keeps this step's flag whatever the other
         * step held.
         */
        boolean cloneSplitDestroyOperation;

        /**
         * Instantiates a new base device disconnection step.
         * 
         * @param baseDevice
         *            the base device
         * @param discoverySession
         *            the discovery session
         * @param cloneSplitDestroyOperation
         *            whether clones are to be split and destroyed instead of disconnected
         */
        private BaseDeviceDisconnectionStep(BaseDevice baseDevice, DiscoverySession discoverySession,
         boolean cloneSplitDestroyOperation) {
            super(baseDevice, discoverySession);
            cloneState = CloneStateGetterVisitor.getCloneState(baseDevice);
            this.cloneSplitDestroyOperation = cloneSplitDestroyOperation;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected boolean storageComponentExists(BaseDevice storageComponent) {
            // Existence is checked through the device's LUN identifier typed as a LUN, not through
            // the base device itself.
            DefiniteIdentifier<LUN> id =
             new DefiniteIdentifier<LUN>(storageComponent.getLUN().getAbsoluteIdentifier(), LUN.class);
            return getDiscoverySession().exists(id);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void doTerminalExecute(Set<BaseDevice> connectedBaseDevices) {

            // Every device in the set shares this clone state, because canMergeWith only lets
            // steps with an equal state merge.
            switch (cloneState) {
            case CLONE:
                if (cloneSplitDestroyOperation) {
                    // Clone Split Destroy Operation
                    snapDriveCloneSplitController.cloneSplitDestroyBaseDevices(connectedBaseDevices);
                } else {
                    // An ordinary clone is snap-disconnected rather than deleted.
                    snapDriveSnapshotController.snapDisconnectBaseDevices(connectedBaseDevices);
                }
                break;
            case NOT_CLONE:
                // Non-clone base devices are deleted from storage.
                snapDriveSnapshotController.storageDeleteBaseDevices(connectedBaseDevices);
                break;
            case UNKNOWN:
                // Spring's Assert.isTrue(false, ...) throws IllegalArgumentException, so a device
                // of unknown clone state stops the step before any controller call.
                Assert.isTrue(false, "Unknown clone state for " + connectedBaseDevices + ". Cannot disconnect.");
                break;
            default:
                break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canMergeWith(Step<BaseDevice, ?> step) {
            if (!(step instanceof BaseDeviceDisconnectionStep)) {
                return false;
            }
            BaseDeviceDisconnectionStep rhs = (BaseDeviceDisconnectionStep) step;
            // Only the clone state is compared. Devices on different volumes, or with different
            // split-destroy flags, may still merge.
            return new EqualsBuilder().append(cloneState, rhs.cloneState).isEquals();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mergeWith(BaseDeviceDisconnectionStep other) {
            // Adds straight into the set that getStorageComponents returns, and does not call
            // super.mergeWith. This works only while that set is the step's own modifiable set.
            getStorageComponents().addAll(other.getStorageComponents());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Class<BaseDevice> getStorageComponentClass() {
            // Supplies the component type the superclass uses for existence checks and typing.
            return BaseDevice.class;
        }
    }
}
