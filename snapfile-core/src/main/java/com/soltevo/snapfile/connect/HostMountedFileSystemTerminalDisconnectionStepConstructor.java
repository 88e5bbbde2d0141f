/*
 * Builds the terminal disconnection step for host-mounted file systems that do not belong to a
 * host volume group. Each step records the clone state of its initial file system, and steps merge
 * only when clone states match, so one step carries a single state. On execution the state chooses
 * the operation. A clone is either destroyed by clone split or snapshot-disconnected. Non-clones
 * are split into NFS and other kinds and sent to storage disconnect or storage delete. An unknown
 * state throws.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.common.visitors.CloneStateGetterVisitor;
import com.soltevo.snapfile.common.visitors.HostVolumeGroupCollectorVisitor;
import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.NFSFileSystem;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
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
class HostMountedFileSystemTerminalDisconnectionStepConstructor implements TerminalDisconnectionStepConstructor<HostMountedFileSystem>
{
	/**
	 * Used only to warn after NFS file systems have been storage-disconnected.
	 */
	private static final NALogger logger = NALogger.getLogger();

	@Autowired
	private SnapDriveSnapshotController snapDriveSnapshotController;

	@Autowired
	private SnapDriveCloneSplitController snapDriveCloneSplitController;

	public DisconnectionStep<HostMountedFileSystem, ?> constructTerminalStep(HostMountedFileSystem hostMountedFileSystem, DiscoverySession discoverySession, boolean cloneSplitDestroyOperation)
	{
		return
				new HostMountedFileSystemDisconnectionStep(
						hostMountedFileSystem,
						discoverySession,
						cloneSplitDestroyOperation);
	}

	public boolean canConstruct(StorageComponent storageComponent)
	{
		if (storageComponent instanceof HostMountedFileSystem)
		{
			// File systems in a host volume group are refused by this constructor.
			return !HostVolumeGroupCollectorVisitor.belongsToHostVolumeGroup(storageComponent);
		}
		else
		{
			return false;
		}
	}

	public Priority getStepConstructorKeyPriority()
	{
		return Priority.LOW;
	}

	private class HostMountedFileSystemDisconnectionStep extends AbstractTerminalDisconnectionStep<HostMountedFileSystem, HostMountedFileSystemDisconnectionStep>
	{

		/**
		 * State of the file system. Expected to be all the same.
		 */
		private CloneState cloneState;

		/**
		 * Indicates if this step represents a clone split destroy operation (as opposed to a regular snapdrive disconnect);
		 */
		private boolean cloneSplitDestroyOperation;

		private HostMountedFileSystemDisconnectionStep(HostMountedFileSystem hostMountedFileSystem, DiscoverySession discoverySession, boolean cloneSplitDestroyOperation)
		{
			super(hostMountedFileSystem, discoverySession);
			// The clone state is read once from the initial file system. Components merged in
			// later do not change it.
			this.cloneState = CloneStateGetterVisitor.getCloneState(hostMountedFileSystem);
			this.cloneSplitDestroyOperation = cloneSplitDestroyOperation;
		}

		@Override
		public void doTerminalExecute(Set<HostMountedFileSystem> connectedHostMountedFileSystems)
		{
			// Copies the connected file systems into a fresh operable set, the type every
			// controller call below takes.
			SnapDriveOperableSet<HostMountedFileSystem> fileSystemSet = new SnapDriveOperableSet<HostMountedFileSystem>();
			fileSystemSet.addAll(connectedHostMountedFileSystems);

			switch (cloneState)
			{
				case CLONE:
					// The flag given to constructTerminalStep chooses between destroying the
					// clones via clone split and a plain snapshot disconnect.
					if (cloneSplitDestroyOperation)
					{
						snapDriveCloneSplitController.cloneSplitDestroyFileSystems(fileSystemSet);
					}
					else
					{
						snapDriveSnapshotController.snapDisconnectHostMountedFileSystems(fileSystemSet);
					}
					break;
				case NOT_CLONE:
					storageDisconnect(fileSystemSet);
					break;
				case UNKNOWN:
					// Spring's Assert.isTrue(false, ...) always throws IllegalArgumentException
					// with this message, so an unknown state stops the step before any storage
					// call.
					Assert.isTrue(false, "Unknown clone state for " + connectedHostMountedFileSystems +
							". Cannot disconnect.");
					break;
			}
		}

		/**
		 * Performs a storage disconnect depending on the type of file system specified. For local and iSCSI/FC file
		 * systems, a storage delete will be called and for NFS-mounted file systems, a storage disconnect will be called.
		 *
		 * @param fileSystemSet Set of file systems specifying clone status and file system types.
		 */
		private void storageDisconnect(SnapDriveOperableSet<HostMountedFileSystem> fileSystemSet)
		{
			SnapDriveOperableSet<HostMountedFileSystem> nfsFileSystemSet = new SnapDriveOperableSet<HostMountedFileSystem>();
			SnapDriveOperableSet<HostMountedFileSystem> nonNfsFileSystemSet = new SnapDriveOperableSet<HostMountedFileSystem>();
			// Partitions by runtime type. For example, one NFSFileSystem and two other file
			// systems produce a storage disconnect call with one member and a storage delete call
			// with two.
			for (HostMountedFileSystem fileSystem : fileSystemSet)
			{
				if (fileSystem instanceof NFSFileSystem)
				{
					nfsFileSystemSet.add(fileSystem);
				}
				else
				{
					nonNfsFileSystemSet.add(fileSystem);
				}
			}

			// Each empty set is skipped, so neither controller call receives an empty request.
			if (!nfsFileSystemSet.isEmpty())
			{
				snapDriveSnapshotController.storageDisconnectHostMountedFileSystems(nfsFileSystemSet);
				Set<Volume> volumes = VolumeCollectorVisitor.volumesFor(nfsFileSystemSet);
				// The warning names the NFS file systems and the volumes collected from them after
				// the disconnect returns.
				logger.warn(MsgKey.SNAPDRIVE_STORAGE_DISCONNECT_FILE_SYSTEMS_NFS_DELETE, nfsFileSystemSet, volumes);
			}
			if (!nonNfsFileSystemSet.isEmpty())
			{
				snapDriveSnapshotController.storageDeleteHostMountedFileSystems(nonNfsFileSystemSet);
			}
		}

		@Override
		public boolean canMergeWith(Step<HostMountedFileSystem, ?> step)
		{
			if (!(step instanceof HostMountedFileSystemDisconnectionStep))
			{
				return false;
			}

			HostMountedFileSystemDisconnectionStep rhs = (HostMountedFileSystemDisconnectionStep) step;
			// Only the clone state is compared. The clone-split-destroy flag is not, so a merged
			// step keeps this step's flag.
			return new EqualsBuilder()
					.append(cloneState, rhs.cloneState)
					.isEquals();
		}

		@Override
		public void mergeWith(HostMountedFileSystemDisconnectionStep step)
		{
			// Adds the other step's components straight into this step's set. The clone state
			// stays as it is, which canMergeWith has already matched.
			getStorageComponents().addAll(step.getStorageComponents());
		}

		@Override
		protected Class<HostMountedFileSystem> getStorageComponentClass()
		{
			// Tells the superclass which component type this step handles.
			return HostMountedFileSystem.class;
		}
	}
}
