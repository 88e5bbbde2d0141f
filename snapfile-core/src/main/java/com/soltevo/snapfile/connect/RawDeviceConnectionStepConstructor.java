/*
 * Builds connection steps for raw devices, chained on the one step that connects the device
 * underneath them. Behaviour depends on whether the platform device analyzer is a
 * ManagedRawDeviceMapper. If it is, the raw device path is chosen up front from the connect
 * mappings through the name mapper, and execution creates a mapping from that path to the
 * connected device file. Otherwise execution reads the mapping the platform already holds for the
 * connected device. Discovery checks the same mapping from the raw device side. In the managed
 * case, generateSourceComponentToConnectedIdentifiersMap must run before doExecute and discovery,
 * because it sets the identifier they read.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.FileOwner;
import com.soltevo.common.platform.ManagedRawDeviceMapper;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.RawDeviceMapping;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.connect.mapping.ConnectionNameMapper;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.Device;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Constructs steps for Raw Devices in the case of connection.
 */
@Component
class RawDeviceConnectionStepConstructor implements ChainingConnectionStepConstructor<RawDevice, Device> {

    private static final NALogger logger = NALogger.getLogger(OperatingSystemUtils.class);

    @Autowired
    private OperatingSystem operatingSystem;

    @Autowired
    private ConnectionNameMapper nameMapper;

    @Override
    public ConnectionStep<RawDevice, ?> constructChainingStep(RawDevice sourceRawDevice, Set<ConnectionStep<Device, ?>> diskwardSteps, ConnectionStepParameters connectionParameters) {
        // The set is reduced to its single member, the step for the raw device's underlying
        // device.
        ConnectionStep<Device, ?> diskwardStep = CollectionUtils.getSingleMember(diskwardSteps);
        return new RawDeviceConnectionStep(sourceRawDevice, diskwardStep, connectionParameters);
    }

    @Override
    public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters) {
        return storageComponent instanceof RawDevice;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    /**
     * Step which connects {@link RawDevice}s by mapping them onto the connected device.
     */
    private class RawDeviceConnectionStep extends AbstractChainingConnectionStep<RawDevice, Device, RawDeviceConnectionStep> {
        /**
         * Set only by generateSourceComponentToConnectedIdentifiersMap, and only on a managed
         * mapper. doExecute and discovery dereference it in that case, so the identifier map must
         * be generated first or they throw NullPointerException.
         */
        private DefiniteIdentifier<RawDevice> connectedRawDeviceIdentifier;
        /**
         * Supplies the connect mappings used to name the raw device and the persist flag passed
         * when the mapping is created.
         */
        private ConnectionStepParameters connectionParameters;

        private RawDeviceConnectionStep(RawDevice sourceRawDevice, ConnectionStep<Device, ?> diskwardStep, ConnectionStepParameters connectionParameters) {
            super(sourceRawDevice, diskwardStep);
            this.connectionParameters = connectionParameters;
        }

        @Override
        Map<RawDevice, DefiniteIdentifier<RawDevice>> generateSourceComponentToConnectedIdentifiersMap() {
            DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
            if (deviceAnalyzer instanceof ManagedRawDeviceMapper) {
                // Uses the first snapshot found for the source raw device. next() throws if there
                // is none, so the managed case requires the raw device to have a snapshot in the
                // bucket.
                Snapshot snapshot = getSnapshotBucket().findSnapshotsFor(getSourceStorageComponent()).iterator().next();
                // The name mapper combines the connect mappings, the source raw device and its
                // snapshot to produce the path the connected raw device will have.
                String connectedRawDevicePath = nameMapper.mapConnectionName(connectionParameters.getConnectMappings(), getSourceStorageComponent(), snapshot);
                this.connectedRawDeviceIdentifier = new DefiniteIdentifier<>(connectedRawDevicePath, RawDevice.class);
                return Collections.singletonMap(getSourceStorageComponent(), this.connectedRawDeviceIdentifier);
            } else {
                // Without a managed mapper, the raw device path comes from an existing mapping
                // found only at execution, so nothing is predicted here.
                return Collections.emptyMap();
            }
        }

        @Override
        public Map<RawDevice, RawDevice> doExecute() {
            DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();

            // Connects the underlying device first; its absolute identifier serves as the disk
            // file for the mapping.
            Device device = getDiskwardStep().execute(getSourceStorageComponent().getDevice());
            File deviceFile = new File(device.getAbsoluteIdentifier());
            File rawDeviceFile;

            if (deviceAnalyzer instanceof ManagedRawDeviceMapper) {
                ManagedRawDeviceMapper managedRawDeviceMapper = (ManagedRawDeviceMapper)deviceAnalyzer;
                rawDeviceFile = new File(this.connectedRawDeviceIdentifier.getString());
                // Binds the predicted raw device path to the connected disk, passing the persist
                // flag from the connection parameters.
                managedRawDeviceMapper.createAndAddMapping(connectionParameters.isPersist(), deviceFile, rawDeviceFile);
            } else {
                // Takes the raw device from the mapping the platform already has for this disk.
                RawDeviceMapping rawDeviceMapping = deviceAnalyzer.lookupMappingByDisk(deviceFile);
                rawDeviceFile = rawDeviceMapping.getRawDevice();
            }

            // A null descriptor means none was recorded for the source raw device, so the file
            // keeps whatever owner and permissions it was created with.
            if (getSourceStorageComponent().getFileSecurityDescriptor() != null) {
                FileOwner fileOwnerFromSnapshot = getSourceStorageComponent().getFileSecurityDescriptor().getFileOwner();
                logger.internal("Chowning file " + rawDeviceFile + " to " + fileOwnerFromSnapshot);
                operatingSystem.changeOwner(rawDeviceFile, fileOwnerFromSnapshot);
                operatingSystem.changeFileSecurity(rawDeviceFile, getSourceStorageComponent().getFileSecurityDescriptor());
            }

            // The security descriptor is read back from the file after the changes above, so the
            // result reflects what was applied.
            return Collections.singletonMap(getSourceStorageComponent(), new RawDevice(rawDeviceFile, operatingSystem.getFileSecurityDescriptor(rawDeviceFile), device));
        }

        @Override
        protected Set<RawDevice> discoverStorageComponentsPossiblyConnected(DiscoverySession discoverySession) {
            Set<RawDevice> discoveredRawDevices = new HashSet<>();
            Set<Device> connectedDevices = getDiskwardStep().getStorageComponentsActuallyConnected(discoverySession);
            // If the underlying device was not found connected, no raw device on it can be either,
            // so an empty set is returned.
            if (connectedDevices == null || connectedDevices.isEmpty()) {
                return discoveredRawDevices;
            }
            // Only the first connected device is checked, which matches the single diskward step.
            Device diskwardDevice = connectedDevices.iterator().next();

            DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
            if (deviceAnalyzer instanceof ManagedRawDeviceMapper) {
                File rawDevice = new File(this.connectedRawDeviceIdentifier.getString());
                RawDeviceMapping mapping = deviceAnalyzer.lookupMappingByRawDevice(rawDevice);
                // The predicted raw device is reported only if its mapping exists and points at a
                // disk that identifies the connected device. For example, a mapping to another
                // disk leaves the set empty.
                if (mapping != null && diskwardDevice.isIdentifiedBy(mapping.getDisk().getAbsolutePath())) {
                    discoveredRawDevices.add(new RawDevice(rawDevice, diskwardDevice));
                }
            } else {
                RawDeviceMapping mapping = deviceAnalyzer.lookupMappingByDisk(new File(diskwardDevice.getAbsoluteIdentifier()));
                if (mapping != null) {
                    // Without a managed mapper, whatever raw device the platform maps to the
                    // connected disk is reported.
                    discoveredRawDevices.add(new RawDevice(mapping.getRawDevice(), diskwardDevice));
                }
            }
            return discoveredRawDevices;
        }
    }
}
