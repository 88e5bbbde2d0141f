/*
 * Builds connection steps for partitions, chained on the one step that connects the partition's
 * base device. Executing a step first executes that diskward step to get the connected base
 * device. The platform device analyzer then resolves the partition device file from the base
 * device's file and the partition number. The step waits for that file to appear and, when the
 * snapshot recorded a security descriptor, applies its owner and descriptor. Whether a discovered
 * partition was connected by this step is decided entirely by its base device.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.FileOwner;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.common.util.FileUtils;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Constructs steps for Partitions in the case of connection.
 */
@Component
class PartitionConnectionStepConstructor implements ChainingConnectionStepConstructor<Partition, BaseDevice> {

    private static final NALogger logger = NALogger.getLogger(PartitionConnectionStepConstructor.class);
    /**
     * Bound passed to waitForFileToAppear, looked up in the application config bundle with 8000 as
     * the default.
     */
    private static final ConfigProperty<Long> PARTITION_DISCOVERY_TIMEOUT = ConfigProperty.longProperty("partition.discoveryTimeout", 8000L);

    @Autowired
    private OperatingSystem operatingSystem;
    
    @Autowired @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    @Override
    public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters) {
        return storageComponent instanceof Partition;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    @Override
    public ConnectionStep<Partition, ?> constructChainingStep(Partition sourcePartition, Set<ConnectionStep<BaseDevice, ?>> diskwardSteps, ConnectionStepParameters connectionParameters) {
        // The set is reduced to its single member, the step for the partition's base device.
        ConnectionStep<BaseDevice, ?> diskwardStep = CollectionUtils.getSingleMember(diskwardSteps);
        return new PartitionConnectionStep(sourcePartition, diskwardStep);
    }

    /**
     * Step which connects {@link Partition}s on top of an already connected base device.
     */
    private class PartitionConnectionStep extends AbstractChainingConnectionStep<Partition, BaseDevice, PartitionConnectionStep> {
        private PartitionConnectionStep(Partition sourcePartition, ConnectionStep<BaseDevice, ?> diskwardStep) {
            super(sourcePartition, diskwardStep);
        }

        @Override
        Map<Partition, DefiniteIdentifier<Partition>> generateSourceComponentToConnectedIdentifiersMap() {
            // No connected identifiers are predicted, because the partition's device path is only
            // derived in doExecute, from the connected base device.
            return Collections.emptyMap();
        }

        @Override
        public Map<Partition, Partition> doExecute() {
            // Executing the diskward step on the source's base device yields the connected base
            // device. Its file, together with the unchanged partition number, locates the new
            // partition file.
            BaseDevice baseDevice = getDiskwardStep().execute(getSourceStorageComponent().getBaseDevice());
            DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
            File file = deviceAnalyzer.deviceForPartition(baseDevice.getFile(), getSourceStorageComponent().getNumber());
            // The connected partition keeps the source's number and security descriptor but points
            // at the new file and the connected base device.
            Partition connectedPartition = new Partition(file, baseDevice, getSourceStorageComponent().getNumber(), getSourceStorageComponent().getFileSecurityDescriptor());

            // Waits, bounded by the configured timeout, for the partition file to appear before
            // its ownership is changed below.
            FileUtils.waitForFileToAppear(connectedPartition.getFile(), PARTITION_DISCOVERY_TIMEOUT.lookup(configBundle));

            // A null descriptor means none was recorded for the source partition, and the file
            // keeps whatever owner and permissions the operating system gave it.
            if (getSourceStorageComponent().getFileSecurityDescriptor() != null) {
                FileOwner fileOwnerFromSnapshot = getSourceStorageComponent().getFileSecurityDescriptor().getFileOwner();
                logger.internal("Chowning file " + connectedPartition.getFile() + " to " + fileOwnerFromSnapshot);
                // The owner is set first, then the full security descriptor from the snapshot is
                // applied.
                operatingSystem.changeOwner(connectedPartition.getFile(), fileOwnerFromSnapshot);
                operatingSystem.changeFileSecurity(connectedPartition.getFile(), getSourceStorageComponent().getFileSecurityDescriptor());
            }
            return Collections.singletonMap(getSourceStorageComponent(), connectedPartition);
        }

        @Override
        public boolean didConnect(Partition discoveredPartition) {
            // A discovered partition counts as connected by this step when the diskward step
            // reports connecting its base device; the partition number is not compared.
            BaseDevice discoveredBaseDevice = discoveredPartition.getBaseDevice();
            return getDiskwardStep().didConnect(discoveredBaseDevice);
        }
    }
}
