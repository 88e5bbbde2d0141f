/*
 * Supplies disconnection steps for host volumes as a Spring component. canConstruct accepts only
 * HostVolume instances, and constructChainingStep wraps the volume in a step that does nothing
 * itself but carries the host volume group steps beneath it.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Constructs steps for Host Volumes in the case of disconnection.
 */
@Component
class HostVolumeDisconnectionStepConstructor implements ChainingDisconnectionStepConstructor<HostVolume, HostVolumeGroup> {

    @Override
    public boolean canConstruct(StorageComponent storageComponent) {
        return storageComponent instanceof HostVolume;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    @Override
    public DisconnectionStep<HostVolume, ?> constructChainingStep(HostVolume sourceStorageComponent, Set<DisconnectionStep<HostVolumeGroup, ?>> diskwardSteps, DiscoverySession discoverySession) {
        // HostVolume.class gives the generic no-op step its component type at run time, because
        // the type parameter is erased.
        return new NoOpChainingDisconnectionStep<>(sourceStorageComponent, diskwardSteps, discoverySession, HostVolume.class);
    }
}
