/*
 * Builds the terminal connection step that mounts snapshot copies of host-mounted file systems at
 * mapped destination paths. The constructor claims any HostMountedFileSystem and creates an inner
 * step with the snapshot bucket the snap point finds consistent for it. Each step keeps a map from
 * source file system to the destination File computed by the name mapper, and merging steps
 * extends that map. On execution the step checks that no destination exists, calls one of three
 * controller operations chosen by the dataset protection parameters, and checks that every
 * destination now exists. It then applies ownership taken from each source's security descriptor.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.FileSecurityDescriptor;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.StringUtils;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.connect.mapping.ConnectionNameMapper;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HostMountedFileSystemConnectionStepConstructor implements TerminalConnectionStepConstructor<HostMountedFileSystem>
{
	/**
	 * The return value of its debug call becomes the message of the RuntimeExceptions thrown by
	 * the two destination checks below.
	 */
	private static final NALogger logger = NALogger.getLogger(HostMountedFileSystemConnectionStepConstructor.class);

	/**
	 * Performs the plain snapshot connect, which is used when the connection parameters carry no
	 * dataset protection parameters.
	 */
	@LazilyAutowired
	private SnapDriveSnapshotController snapDriveSnapshotController;

	/**
	 * Handles both the dataset connect and the restore to a temporary volume, used only when
	 * dataset protection parameters are present.
	 */
	@LazilyAutowired
	private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

	/**
	 * Derives both the clone prefix passed to the controllers and each destination path stored in
	 * mountpointMap.
	 */
	@Autowired
	private ConnectionNameMapper nameMapper;

	/**
	 * Applies ownership to the connected paths once every destination has been verified to exist.
	 */
	@Autowired
	private OperatingSystemUtils connectUtils;

	/**
	 * Resolves the snapshot bucket once for the source. Every file system later merged into the
	 * step shares this bucket, because canMergeWith refuses steps whose bucket differs.
	 */
	public ConnectionStep<HostMountedFileSystem, ?> constructTerminalStep(HostMountedFileSystem sourceHostMountedFileSystem, SnapPoint snapPoint, ConnectionStepParameters connectionParameters)
	{
		TakenSnapshotBucket snapshotBucket = snapPoint.findSnapshotBucketConsistentFor(sourceHostMountedFileSystem);
		return new HostMountedFileSystemConnectionStep(snapPoint.getOriginatingHost(), sourceHostMountedFileSystem, snapshotBucket, connectionParameters);
	}

	/**
	 * The step parameters are ignored, so any HostMountedFileSystem is accepted.
	 */
	public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters)
	{
		return storageComponent instanceof HostMountedFileSystem;
	}

	public Priority getStepConstructorKeyPriority()
	{
		return Priority.LOW;
	}

	private class HostMountedFileSystemConnectionStep extends AbstractTerminalConnectionStep<HostMountedFileSystem, HostMountedFileSystemConnectionStep>
	{
		/**
		 * Keyed by source file system, with the mapped destination path as the value. Only
		 * addFileSystem fills it, from the constructor and from mergeWith. The controllers and
		 * both existence checks read it.
		 */
		private Map<HostMountedFileSystem, File> mountpointMap = new HashMap<HostMountedFileSystem, File>();
		private ConnectionStepParameters connectionParameters;
		private String originatingHost;

		// Indicates whether a didConnect()-altering operation has been attempted
		private boolean connectionAttempted;

		/**
		 * Registering the source here gives mountpointMap and the connected identifiers their
		 * first entry before any merge.
		 */
		private HostMountedFileSystemConnectionStep(String originatingHost, HostMountedFileSystem sourceHostMountedFileSystem, TakenSnapshotBucket snapshotBucket, ConnectionStepParameters connectionParameters)
		{
			super(sourceHostMountedFileSystem, snapshotBucket);
			this.originatingHost = originatingHost;
			this.connectionParameters = connectionParameters;
			addFileSystem(sourceHostMountedFileSystem);
		}

		@Override
		public Map<HostMountedFileSystem, HostMountedFileSystem> doExecute()
		{
			// Reset first so that if the pre-check below throws, didConnect reports false even
			// when a path with the mapped name already exists on the host.
			connectionAttempted = false;

			// Computed for every branch, but only the two connect calls consume the prefix. The
			// restore call takes the temp volume instead.
			String flexClonePrefix = nameMapper.generateFlexClonePrefix(connectionParameters.getConnectMappings());
			DatasetProtectionParameters datasetProtectionParameters = connectionParameters.getDatasetProtectionParameters();

			// Fails before touching storage: if any destination path already exists, the step
			// throws and lists the offending sources and their paths.
			assertDestinationsDoNotExist();

			// Set only after the pre-check passes, so from here on didConnect trusts path
			// existence even if the controller call below throws part way.
			connectionAttempted = true;
			final Map<HostMountedFileSystem, HostMountedFileSystem> connectedHostMountedFileSystems;
			// Branch choice: with no dataset parameters a plain snapshot connect is made. With
			// dataset parameters and an empty temp volume a dataset connect is made. With a
			// non-empty temp volume the file systems are restored to that volume.
			if (datasetProtectionParameters == null)
			{
				connectedHostMountedFileSystems = snapDriveSnapshotController.
						snapConnectHostMountedFileSystems(originatingHost,
								mountpointMap,
								getSnapshotBucket(),
								connectionParameters.getSpaceReservation(),
								connectionParameters.isPersist(),
								flexClonePrefix);
			}
			else
			{
				if (StringUtils.isEmpty(datasetProtectionParameters.getTempVolumeOnPrimary()))
				{
					connectedHostMountedFileSystems =
							snapDriveDatasetSnapshotController.connectHostMountedFileSystems(
									datasetProtectionParameters.getDatasetName(),
									mountpointMap,
									getSnapshotBucket(),
									datasetProtectionParameters.getBackupVersion(),
									datasetProtectionParameters.getBackupCopyId(),
									flexClonePrefix);
				}
				else
				{
					connectedHostMountedFileSystems =
							snapDriveDatasetSnapshotController.restoreHostMountedFileSystemsToNewPath(
									datasetProtectionParameters.getDatasetName(),
									mountpointMap,
									getSnapshotBucket(),
									datasetProtectionParameters.getBackupVersion(),
									datasetProtectionParameters.getBackupCopyId(),
									datasetProtectionParameters.getTempVolumeOnPrimary());
				}
			}
			// A normal return from the controller is not taken as proof: every mapped mount point
			// must exist on the host afterwards.
			assertDestinationsDoExist();

			// Maps each connected path (the entry value) to its source's security descriptor (the
			// entry key), so ownership on the copy follows the original.
			Map<File, FileSecurityDescriptor> connectedFileSourceSecurityMap = new HashMap<File, FileSecurityDescriptor>();
			for (Map.Entry<HostMountedFileSystem, HostMountedFileSystem> connectedEntry : connectedHostMountedFileSystems.entrySet())
			{
				connectedFileSourceSecurityMap.put(connectedEntry.getValue().getFile(), connectedEntry.getKey().getFileSecurityDescriptor());
			}
			connectUtils.changeOwnershipOnConnectedResources(
					connectionParameters.getConnectMappings().getConnectAs(),
					connectedFileSourceSecurityMap);

			return connectedHostMountedFileSystems;
		}

		/**
		 * Asserts that all destinations exist. This assertion is used immediately after calling the storage system.
		 */
		private void assertDestinationsDoExist()
		{
			// Compares sizes only. For example, three destinations of which two exist triggers the
			// error, and the set difference leaves the one missing path for the message.
			Map<HostMountedFileSystem, File> existingMountpointEntries = getExistingMountpointDestinations();
			if (existingMountpointEntries.size() != mountpointMap.size())
			{
				// Report the mount points that did not come into existence
				Set<File> missingMountpoints = new HashSet<File>(mountpointMap.values());
				missingMountpoints.removeAll(existingMountpointEntries.values());
				throw new RuntimeException(logger.debug(MsgKey.CONNECTION_FILE_SYSTEM_NOT_CONNECTED, missingMountpoints));
			}
		}

		/**
		 * Asserts that all destinations do not exist. This assertion is used before calling the storage system.
		 */
		private void assertDestinationsDoNotExist()
		{
			Map<HostMountedFileSystem, File> existingMountpointEntries = getExistingMountpointDestinations();
			if (!existingMountpointEntries.isEmpty())
			{
				throw new RuntimeException(logger.debug(MsgKey.CONNECTION_DESTINATION_EXISTS, existingMountpointEntries.keySet(), existingMountpointEntries.values()));
			}
		}

		/**
		 * Returns only the entries whose destination currently exists, in mountpointMap's
		 * iteration order. The LinkedHashMap keeps that order for the error message.
		 */
		private Map<HostMountedFileSystem, File> getExistingMountpointDestinations()
		{
			Map<HostMountedFileSystem, File> existingMountpointEntries = new LinkedHashMap<HostMountedFileSystem, File>();
			for (Map.Entry<HostMountedFileSystem, File> mountpointMapEntry : mountpointMap.entrySet())
			{
				if (mountpointMapEntry.getValue().exists())
					existingMountpointEntries.put(mountpointMapEntry.getKey(), mountpointMapEntry.getValue());
			}
			return existingMountpointEntries;
		}

		@Override
		public int hashCode()
		{
			// Delegates to the superclass, matching equals, which compares no fields of its own.
			return super.hashCode();
		}

		@Override
		public boolean equals(Object object)
		{
			// The type check only keeps other step kinds from comparing equal. The superclass
			// decides everything else.
			if (!(object instanceof HostMountedFileSystemConnectionStep))
				return false;

			HostMountedFileSystemConnectionStep rhs = (HostMountedFileSystemConnectionStep) object;
			return new EqualsBuilder().appendSuper(super.equals(rhs)).isEquals();
		}

		/**
		 * Steps merge only when they share the same snapshot bucket and the same NFS or non-NFS
		 * kind, because doExecute passes the whole merged mountpointMap with one bucket in a
		 * single controller call.
		 */
		@Override
		public boolean canMergeWith(Step<HostMountedFileSystem, ?> step)
		{
			if (!(step instanceof HostMountedFileSystemConnectionStep))
				return false;

			HostMountedFileSystemConnectionStep rhs = (HostMountedFileSystemConnectionStep) step;
			return new EqualsBuilder()
					.append(getSnapshotBucket(), rhs.getSnapshotBucket())
					.append(isNfsFileSystem(), rhs.isNfsFileSystem())
					.isEquals();
		}

		/**
		 * @return True if this step represents a file system connection step used for NFS mounting.
		 */
		private boolean isNfsFileSystem()
		{
			// All of these should have the same type of file system.
			return getStorageComponents().iterator().next().isNFS();
		}

		@Override
		public void mergeWith(HostMountedFileSystemConnectionStep step)
		{
			// After the superclass merge, each incoming file system goes through addFileSystem, so
			// its destination and connected identifier are computed with this step's connection
			// parameters.
			super.mergeWith(step);
			for (HostMountedFileSystem fileSystem : step.getStorageComponents())
			{
				addFileSystem(fileSystem);
			}
		}

		@Override
		Map<HostMountedFileSystem, DefiniteIdentifier<HostMountedFileSystem>> generateSourceComponentToConnectedIdentifiersMap()
		{
			// Empty because identifiers are registered one at a time through
			// addConnectedIdentifier in addFileSystem.
			return Collections.emptyMap();
		}

		private void addFileSystem(HostMountedFileSystem sourceHostMountedFileSystem)
		{
			// Takes the first snapshot the bucket reports for the file system. The bucket must
			// hold at least one, or next() throws NoSuchElementException.
			Snapshot snapshot = getSnapshotBucket().findSnapshotsFor(sourceHostMountedFileSystem).iterator().next();

			String connectedFileSystemPath = nameMapper
					.mapConnectionName(connectionParameters.getConnectMappings(),
							sourceHostMountedFileSystem,
							snapshot);
			// The same mapped path serves as both the mount destination and the connected
			// identifier string, which the file connection step resolves file paths against.
			mountpointMap.put(sourceHostMountedFileSystem, new File(connectedFileSystemPath));

			DefiniteIdentifier<HostMountedFileSystem> connectedId = new DefiniteIdentifier<HostMountedFileSystem>(
					connectedFileSystemPath, HostMountedFileSystem.class);
			addConnectedIdentifier(sourceHostMountedFileSystem, connectedId);
		}

		@Override
		public boolean didConnect(HostMountedFileSystem discoveredStorageComponent)
		{
			// All three must hold: the superclass match, the path existing on the host, and a
			// connection having been attempted. Without the flag, a path that already existed
			// could pass for a connected copy.
			return super.didConnect(discoveredStorageComponent) && discoveredStorageComponent.getFile().exists()
					&& connectionAttempted;
		}
	}
}
