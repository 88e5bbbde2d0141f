/*
 * Supplies disconnection steps for partitions as a Spring component. Any Partition is accepted,
 * and the step built is a no-op chained onto the base device steps, so partitions need no action
 * of their own and disconnection is left to those steps.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Constructs steps for Partitions in the case of disconnection.
 */
@Component
class PartitionDisconnectionStepConstructor implements ChainingDisconnectionStepConstructor<Partition, BaseDevice> {

    @Override
    public boolean canConstruct(StorageComponent storageComponent) {
        return storageComponent instanceof Partition;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    @Override
    public DisconnectionStep<Partition, ?> constructChainingStep(Partition sourceStorageComponent, Set<DisconnectionStep<BaseDevice, ?>> diskwardSteps, DiscoverySession discoverySession) {
        // Partition.class gives the generic step its component type at run time.
        return new NoOpChainingDisconnectionStep<>(sourceStorageComponent, diskwardSteps, discoverySession, Partition.class);
    }
}
