/*
 * Builds and runs terminal connection steps for base devices. constructTerminalStep takes the
 * snapshot bucket that the snap point reports as consistent for the source device and wraps it in
 * a private step. The step works out two things up front from the connect mappings: the mapped
 * clone LUN the device should appear as, and a clone prefix. doExecute then picks one of three
 * controller calls according to the dataset protection parameters. Steps that merge pool their
 * device-to-LUN entries into one map, which didConnect later scans to tell whether a discovered
 * device is one this step connected.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.connect.mapping.ConnectionNameMapper;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The step constructor below calls nameMapper as soon as a step is built. nameMapper is plainly
 * autowired, while the three controllers are lazily autowired and are used only by doExecute and
 * discovery.
 */
@Component
class BaseDeviceConnectionStepConstructor implements TerminalConnectionStepConstructor<BaseDevice> {
    /** The snap drive snapshot controller. */
    @LazilyAutowired
    private SnapDriveSnapshotController snapDriveSnapshotController;

    /** The snap drive data set controller. */
    @LazilyAutowired
    private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

    /** The name mapper. */
    @Autowired
    private ConnectionNameMapper nameMapper;

    /** The discovery controller. */
    @LazilyAutowired
    private SnapDriveDiscoveryController discoveryController;

    /**
     * {@inheritDoc}
     */
    public ConnectionStep<BaseDevice, ?> constructTerminalStep(BaseDevice sourceBaseDevice, SnapPoint snapPoint,
                                                            ConnectionStepParameters connectionParameters) {
        // Find the snapshot bucket consistent for the source base device
        TakenSnapshotBucket snapshotBucket = snapPoint.findSnapshotBucketConsistentFor(sourceBaseDevice);
        // The step constructor looks up snapshots in this bucket right away, so the snap point
        // must hold a bucket for this device.
        return new BaseDeviceConnectionStep(sourceBaseDevice, snapshotBucket, connectionParameters);
    }

    /**
     * {@inheritDoc}
     */
    public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters) {
        // The step parameters are ignored, so every BaseDevice, including a subclass instance, is
        // accepted.
        return (storageComponent instanceof BaseDevice);
    }

    /**
     * {@inheritDoc}
     */
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    /**
     * A non-static inner class, so each step reaches the enclosing constructor's injected
     * controllers and name mapper.
     */
    private class BaseDeviceConnectionStep extends AbstractTerminalConnectionStep<BaseDevice, BaseDeviceConnectionStep> {
        private ConnectionStepParameters connectionParameters;
        /**
         * Passed to the plain and dataset connect calls, and used again in didConnect to rebuild a
         * candidate clone volume name.
         */
        private String flexClonePrefix;
        /**
         * Maps each source device to the LUN it is expected to appear as once connected. It starts
         * with one entry and grows only through mergeWith.
         */
        private Map<BaseDevice, LUN> sourceBaseDeviceToConnectedLUNMap;

        /**
         * Instantiates a new base device connection step.
         * 
         * @param sourceBaseDevice
         *            the source base device
         * @param snapshotBucket
         *            the snapshot bucket
         * @param connectionParameters the connection parameters
         */
        private BaseDeviceConnectionStep(BaseDevice sourceBaseDevice, TakenSnapshotBucket snapshotBucket,
         ConnectionStepParameters connectionParameters) {
            super(sourceBaseDevice, snapshotBucket);
            this.connectionParameters = connectionParameters;
            // The bucket is expected to hold a single snapshot for this device, and that snapshot
            // feeds the name mapping below.
            Snapshot snapshot = CollectionUtils.getSingleMember(snapshotBucket.findSnapshotsFor(getSourceStorageComponent()));
            sourceBaseDeviceToConnectedLUNMap = new HashMap<BaseDevice, LUN>();
            // The expected connected LUN name comes from applying the connect mappings to the
            // source LUN and its snapshot. It is flagged CLONE.
            sourceBaseDeviceToConnectedLUNMap.put(sourceBaseDevice,
                                                  new LUN(
                                                   nameMapper.mapConnectionName(connectionParameters.getConnectMappings(),
                                                                                sourceBaseDevice.getLUN(), snapshot),
                                                   CloneState.CLONE));
            // Computed once per step. mergeWith leaves it alone, so a merged step keeps this
            // step's prefix.
            this.flexClonePrefix =
             nameMapper.generateFlexClonePrefix(this.connectionParameters.getConnectMappings());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<BaseDevice, BaseDevice> doExecute() {
            DatasetProtectionParameters datasetProtectionParameters =
             connectionParameters.getDatasetProtectionParameters();
            Map<BaseDevice, BaseDevice> connectedBaseDevices;
            // With no dataset parameters this is a plain snap connect that uses the space
            // reservation setting. Otherwise the dataset controller is used, addressed by dataset
            // name, backup version and copy id.
            if (datasetProtectionParameters == null) {
                connectedBaseDevices =
                 snapDriveSnapshotController.snapConnectBaseDevices(sourceBaseDeviceToConnectedLUNMap,
                                                                    getSnapshotBucket(),
                                                                    connectionParameters.getSpaceReservation(),
                                                                    flexClonePrefix);
            } else if (StringUtils.isEmpty(datasetProtectionParameters.getTempVolumeOnPrimary())) {
                // An empty temporary volume on primary means a dataset connect that still passes
                // the clone prefix.
                connectedBaseDevices =
                 snapDriveDatasetSnapshotController.connectBaseDevices(datasetProtectionParameters.getDatasetName(),
                                                                       sourceBaseDeviceToConnectedLUNMap,
                                                                       getSnapshotBucket(),
                                                                       datasetProtectionParameters.getBackupVersion(),
                                                                       datasetProtectionParameters.getBackupCopyId(),
                                                                       flexClonePrefix);
            } else {
                // A temporary volume on primary switches to a restore to a new path. The temporary
                // volume is passed in place of the clone prefix.
                connectedBaseDevices =
                 snapDriveDatasetSnapshotController.restoreBaseDevicesToNewPath(
                                                                                datasetProtectionParameters.getDatasetName(),
                                                                                sourceBaseDeviceToConnectedLUNMap,
                                                                                getSnapshotBucket(),
                                                                                datasetProtectionParameters.getBackupVersion(),
                                                                                datasetProtectionParameters.getBackupCopyId(),
                                                                                datasetProtectionParameters.getTempVolumeOnPrimary());

            }
            return connectedBaseDevices;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Delegates to super so it stays consistent with equals, which compares nothing beyond
            // the superclass state.
            return super.hashCode();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object object) {
            // The instanceof test also rejects null.
            if (!(object instanceof BaseDeviceConnectionStep)) {
                return false;
            }
            BaseDeviceConnectionStep rhs = (BaseDeviceConnectionStep) object;
            // Neither the LUN map nor the prefix nor the parameters take part in equality. Two
            // steps equal at the superclass level are equal here.
            return new EqualsBuilder().appendSuper(super.equals(rhs)).isEquals();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void mergeWith(BaseDeviceConnectionStep other) {
            super.mergeWith(other);
            // putAll overwrites on duplicate keys, so a device present in both steps keeps the
            // other step's expected LUN.
            this.sourceBaseDeviceToConnectedLUNMap.putAll(other.sourceBaseDeviceToConnectedLUNMap);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean canMergeWith(Step<BaseDevice, ?> step) {
            if (!(step instanceof BaseDeviceConnectionStep)) {
                return false;
            }
            BaseDeviceConnectionStep rhs = (BaseDeviceConnectionStep) step;
            // Steps merge only when they share the same snapshot bucket and the volumes collected
            // from their devices are equal. For example, two devices on the same volume and bucket
            // become one step and so one controller call.
            return new EqualsBuilder().append(getSnapshotBucket(),
                                              rhs.getSnapshotBucket()).append(VolumeCollectorVisitor.volumesFor(getStorageComponents()),
                                                                              VolumeCollectorVisitor.volumesFor(rhs.getStorageComponents())).isEquals();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Set<BaseDevice> discoverStorageComponentsPossiblyConnected(DiscoverySession discoverySession) {
            // Every base device the session discovers is returned as a possible connection, not
            // just devices related to this step.
            return discoveryController.discoverAllBaseDevices(discoverySession);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean didConnect(BaseDevice discoveredBaseDevice) {
            // Each source entry is tried against two candidates, and the loop returns on the first
            // match. An empty map, or no match, gives false.
            for (Map.Entry<BaseDevice, LUN> entry : sourceBaseDeviceToConnectedLUNMap.entrySet()) {
                BaseDevice sourceBaseDevice = entry.getKey();
                LUN sourceLUN = sourceBaseDevice.getLUN();
                LUN candidateConnectedLUN = entry.getValue();
                LUN actualConnectedLUN = discoveredBaseDevice.getLUN();
                // First compare against the pre-generated mapped clone LUN
                if (actualConnectedLUN.isEquivalentTo(candidateConnectedLUN)) {
                    return true;
                }
                // No match; check for the source LUN path inside a FlexClone of the source volume
                Volume candidateConnectedVolume =
                 new Volume(
                            sourceBaseDevice.getStorageSystem(),
                            flexClonePrefix + "_" + sourceBaseDevice.getVolume().getName(),
                            CloneState.CLONE);
                // The second candidate keeps the source LUN's path but places it in a clone volume
                // named prefix, underscore, source volume name. For example, prefix "fc" and
                // volume "vol1" give "fc_vol1". The LUN itself is marked NOT_CLONE.
                candidateConnectedLUN =
                 new LUN(candidateConnectedVolume, sourceLUN.getPath(), CloneState.NOT_CLONE);
                if (actualConnectedLUN.isEquivalentTo(candidateConnectedLUN)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        Map<BaseDevice, DefiniteIdentifier<BaseDevice>> generateSourceComponentToConnectedIdentifiersMap() {
            // No connected identifiers are recorded in advance for base devices, so recognition
            // rests on didConnect alone.
            return Collections.emptyMap();
        }
    }
}
