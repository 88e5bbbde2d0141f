/*
 * Builds the chaining step that connects one file inside a host-mounted file system by relying on
 * the step that connects its enclosing file system. Execution runs that diskward step for the
 * file's file system, rebuilds the file at the same relative path inside the connected copy, and
 * applies ownership to it. The connected identifier is derived from the diskward step's identifier
 * without executing anything.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HostMountedFileSystemFileConnectionStepConstructor implements ChainingConnectionStepConstructor<HostMountedFileSystemFile, HostMountedFileSystem>
{
	@Autowired
	private OperatingSystemUtils connectUtils;

	public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters)
	{
		return storageComponent instanceof HostMountedFileSystemFile;
	}

	public Priority getStepConstructorKeyPriority()
	{
		return Priority.LOW;
	}

	public ConnectionStep<HostMountedFileSystemFile, ?> constructChainingStep(HostMountedFileSystemFile sourceStorageComponent,
																			  Set<ConnectionStep<HostMountedFileSystem, ?>> diskwardSteps,
																			  ConnectionStepParameters connectionParameters)
	{
		// Passes on the single member of diskwardSteps as the step for the file's enclosing file
		// system.
		return new HostMountedFileSystemFileConnectionStep(sourceStorageComponent, CollectionUtils.getSingleMember(diskwardSteps), connectionParameters);
	}

	protected class HostMountedFileSystemFileConnectionStep extends AbstractChainingConnectionStep<HostMountedFileSystemFile, HostMountedFileSystem, HostMountedFileSystemFileConnectionStep>
	{

		private ConnectionStepParameters connectionParameters;

		public HostMountedFileSystemFileConnectionStep(HostMountedFileSystemFile sourceHostMountedFileSystemFile, ConnectionStep<HostMountedFileSystem, ?> diskwardStep, ConnectionStepParameters connectionParameters)
		{
			super(sourceHostMountedFileSystemFile, diskwardStep);
			this.connectionParameters = connectionParameters;
		}

		@Override
		Map<HostMountedFileSystemFile, DefiniteIdentifier<HostMountedFileSystemFile>> generateSourceComponentToConnectedIdentifiersMap()
		{
			// Example: if the diskward identifier for the file's file system is /mnt/copy and the
			// path within it is data/a.txt, the identifier becomes the absolute path
			// /mnt/copy/data/a.txt. The diskward map must already hold an entry for that file
			// system.
			File diskwardConnectedPath = new File(getDiskwardStep().getSourceComponentToConnectedIdentifiersMap()
					.get(getSourceStorageComponent().getFileSystem()).getString());
			return Collections.singletonMap(getSourceStorageComponent(), new DefiniteIdentifier<HostMountedFileSystemFile>(
					new File(diskwardConnectedPath, getSourceStorageComponent().getPathWithinFileSystem()).getAbsolutePath(), HostMountedFileSystemFile.class));
		}

		@Override
		public Map<HostMountedFileSystemFile, HostMountedFileSystemFile> doExecute()
		{
			// Executes the diskward step for the enclosing file system and uses the connected copy
			// it returns as the parent of the rebuilt file.
			HostMountedFileSystem connectedHostMountedFileSystem = getDiskwardStep().execute(getSourceStorageComponent().getFileSystem());

			HostMountedFileSystemFile connectedFile = new HostMountedFileSystemFile(
					getSourceStorageComponent().getPathWithinFileSystem(),
					connectedHostMountedFileSystem);
			// Ownership is applied only to the connected file, using the source file's descriptor.
			// The connected file system's root path is passed as an extra argument.
			connectUtils.changeOwnershipOnConnectedResources(
					connectionParameters.getConnectMappings().getConnectAs(),
					Collections.singletonMap(connectedFile.getFile(), getSourceStorageComponent().getFileSecurityDescriptor()),
					connectedFile.getFileSystem().getFile());
			return Collections.singletonMap(getSourceStorageComponent(), connectedFile);
		}

	}
}
