/*
 * Supplies the disconnection step for host-mounted file systems that belong to a host volume
 * group. It chains each such file system onto the steps for its host volumes by building a
 * NoOpChainingDisconnectionStep.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.common.visitors.HostVolumeGroupCollectorVisitor;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class HostMountedFileSystemChainingDisconnectionStepConstructor implements ChainingDisconnectionStepConstructor<HostMountedFileSystem, HostVolume> {
	public boolean canConstruct(StorageComponent storageComponent) {
		if (storageComponent instanceof HostMountedFileSystem) {
			// Host-mounted file systems outside a host volume group, and every other component
			// type, are rejected here.
			return HostVolumeGroupCollectorVisitor.belongsToHostVolumeGroup(storageComponent);
		}
		return false;
	}

	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	public DisconnectionStep<HostMountedFileSystem, ?> constructChainingStep(HostMountedFileSystem sourceStorageComponent, Set<DisconnectionStep<HostVolume, ?>> diskwardSteps, DiscoverySession discoverySession) {
		// The host volume steps, the discovery session and the file system class are all passed
		// into the step.
		return new NoOpChainingDisconnectionStep<HostMountedFileSystem, HostVolume>(sourceStorageComponent, diskwardSteps, discoverySession, HostMountedFileSystem.class);
	}
}
