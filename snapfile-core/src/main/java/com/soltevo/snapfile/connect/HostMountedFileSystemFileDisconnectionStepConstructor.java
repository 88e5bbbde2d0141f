/*
 * Supplies the disconnection step for a single file in a host-mounted file system. It claims any
 * HostMountedFileSystemFile at low priority and returns a no-op chaining step over the given
 * diskward steps, so no work is done for the file itself beyond what the diskward file-system
 * steps do.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class HostMountedFileSystemFileDisconnectionStepConstructor implements ChainingDisconnectionStepConstructor<HostMountedFileSystemFile, HostMountedFileSystem>
{
	public boolean canConstruct(StorageComponent storageComponent)
	{
		return storageComponent instanceof HostMountedFileSystemFile;
	}

	public Priority getStepConstructorKeyPriority()
	{
		return Priority.LOW;
	}

	public DisconnectionStep<HostMountedFileSystemFile, ?> constructChainingStep(HostMountedFileSystemFile sourceStorageComponent,
																				 Set<DisconnectionStep<HostMountedFileSystem, ?>> diskwardSteps,
																				 DiscoverySession discoverySession)
	{
		return new NoOpChainingDisconnectionStep<HostMountedFileSystemFile, HostMountedFileSystem>(sourceStorageComponent, diskwardSteps,
				discoverySession, HostMountedFileSystemFile.class);
	}
}
