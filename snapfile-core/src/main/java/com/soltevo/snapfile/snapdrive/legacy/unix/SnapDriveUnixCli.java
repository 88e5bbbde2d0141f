package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.User;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.common.util.Version;
import com.soltevo.common.util.Wrapper;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.FileSystemStore;
import com.soltevo.snapfile.model.FoundSnapshot;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.snapdrive.SnapDriveExecutionException;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.admin.ZAPIRunnerFactory;
import com.soltevo.snapfile.snapdrive.legacy.HostVolumeGroupDiscoveryResult;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Drives the snapdrive command-line tool at /usr/sbin/snapdrive. Each operation builds one shell
 * command, runs it through the effective-user executor, and parses its output where a result is
 * needed.
 */
public class SnapDriveUnixCli implements SnapDriveLegacyInterface {
	private static final NALogger logger = NALogger.getLogger(SnapDriveUnixCli.class);

	/**
	 * Captures the clone volume name from a snap connect output line containing "creating ...
	 * restricted volume clone <name> ...". At least one whitespace character must follow the name,
	 * so a line that ends right after the name does not match.
	 */
	private static final Pattern VOLUME_CLONE_PATTERN = Pattern.compile("\\s+creating .*restricted volume clone\\s+(\\S+)\\s+.*");
	public static final Version SDU_4_2 = new Version("4.2.0");

	@Autowired
	@Qualifier("effectiveUserWrapper")
	private Wrapper<User> effectiveUserWrapper;

	private ShellExecutor effectiveUserShellExecutor;

	@Autowired
	private OperatingSystem operatingSystem;

	@LazilyAutowired
	private FileSpecTranslator fileSpecTranslator;

	private SnapDriveUnixConfiguration snapDriveUnixConfiguration;

	@LazilyAutowired
	private ZAPIRunnerFactory zapiRunnerFactory;

	@Autowired
	private ShellExecutor rootShellExecutor;

	public SnapDriveUnixCli() {
	}

	/**
	 * Package-private so executors and the translator can be supplied directly. A non-null
	 * effective-user executor skips all configuration lookup in getShellExecutor.
	 */
	SnapDriveUnixCli(ShellExecutor effectiveUserShellExecutor, ShellExecutor rootShellExecutor, FileSpecTranslator fileSpecTranslator) {
		this.effectiveUserShellExecutor = effectiveUserShellExecutor;
		this.rootShellExecutor = rootShellExecutor;
		this.fileSpecTranslator = fileSpecTranslator;
	}

	/**
	 * Snapshot list timeout is set to 5 minutes
	 */
	static final long SNAPSHOT_LIST_TIMEOUT_MSEC = 300000;

	public static final String SNAPDRIVE = "/usr/sbin/snapdrive";

	/**
	 * @see SnapDriveLegacyInterface#createSnapshot(String, SnapDriveOperableSet, boolean)
	 */
	@SuppressWarnings("serial")
	public void createSnapshot(String snapname, SnapDriveOperableSet<?> snapDriveOperableSet, boolean isRelated) {
		ShellCommand snapCreateCommand = new ShellCommand(SNAPDRIVE, "snap", "create");

		// The snapdrive create snapshot command is a bit "finicky"
		// If there is an FS in the form /mnt/foo, and another in form /mnt, the -fs flag seems to only hook
		// the longer to the snapshot, and so we sort the filespecs discovered to
		// put the longer ones first
		//
		List<String[]> snapDriveFileSpecs = new ArrayList<String[]>(snapDriveOperableSet.size());
		for (SnapDriveOperable snapDriveOperable : snapDriveOperableSet) {
			snapDriveFileSpecs.add(fileSpecTranslator.translateToFileSpec(snapDriveOperable));
		}
		// Sorts by the length of element 1, the path after the filespec flag, longest first. For
		// "/mnt/foo" (8) and "/mnt" (4), compare returns 4 - 8 = -4, so "/mnt/foo" is appended
		// before "/mnt". Lengths are never negative, so the subtraction cannot overflow. Equal
		// lengths keep their insertion order because Collections.sort is stable.
		Collections.sort(snapDriveFileSpecs, new Comparator<String[]>() {
			@Override
			public int compare(String[] s1, String[] s2) {
				return s2[1].length() - s1[1].length();
			}
		});

		// Now add all the filespecs to the snapshot command
		for (String[] fileSpec : snapDriveFileSpecs) {
			snapCreateCommand.append(fileSpec);
		}

		// Add the -snapname
		snapCreateCommand.append("-snapname", snapname);

		// Snapshots are related by default. -unrelated is added only when the caller asks for it.
		if (!isRelated) {
			snapCreateCommand.append("-unrelated");
		}

		// Execute the command
		executeSnapDriveCommand(snapCreateCommand);
	}

	/**
	 * @see SnapDriveLegacyInterface#restoreFiles(java.util.Set, com.soltevo.snapfile.model.TakenSnapshotBucket)
	 */
	public void restoreFiles(Set<HostMountedFileSystemFile> files, TakenSnapshotBucket snapshotBucket) {
		// We find the snapshot for the host mounted files
		Snapshot snapshot = snapshotBucket.findSnapshotsFor(files).iterator().next();

		// Build the snapdrive command
		ShellCommand snapRestoreCommand = new ShellCommand(SNAPDRIVE, "snap", "restore");
		for (HostMountedFileSystemFile file : files) {
			snapRestoreCommand.append("-file", file.getCanonicalFile().getAbsolutePath());
		}
		snapRestoreCommand.append("-snapname", snapshot.getAbsolutePath());

		// Execute the command
		executeSnapDriveCommand(snapRestoreCommand);
	}

	/**
	 * @see SnapDriveLegacyInterface#restoreBaseDevices(com.soltevo.snapfile.model.BaseDeviceSet, com.soltevo.snapfile.model.TakenSnapshotBucket)
	 */
	public void restoreBaseDevices(BaseDeviceSet baseDevices, TakenSnapshotBucket snapshotBucket) {
		// We find the snapshot for the baseDevices
		Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(baseDevices);
		Snapshot snapshot = snapshots.iterator().next();

		// Build the snapdrive command
		ShellCommand snapRestoreCommand = new ShellCommand(SNAPDRIVE, "snap", "restore");
		for (BaseDevice baseDevice : baseDevices) {
			snapRestoreCommand.append("-lun", baseDevice.getLUN().getAbsolutePath());
		}
		snapRestoreCommand.append("-snapname", snapshot.getName());
		// -force and -noprompt keep snapdrive from stopping at an interactive confirmation, which
		// nothing here could answer.
		snapRestoreCommand.append("-force");
		snapRestoreCommand.append("-noprompt");

		// Execute the command
		executeSnapDriveCommand(snapRestoreCommand);
	}

	/**
	 * @see SnapDriveLegacyInterface#restoreFileSystems(java.util.Set, com.soltevo.snapfile.model.TakenSnapshotBucket)
	 */
	public void restoreFileSystems(Set<HostMountedFileSystem> fileSystems, TakenSnapshotBucket snapshotBucket) {
		// Find a snapshot that spans the file systems
		Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(fileSystems);
		Snapshot snapshot = snapshots.iterator().next();

		// Build the snapdrive command
		ShellCommand snapRestoreCommand = new ShellCommand(SNAPDRIVE, "snap", "restore");
		for (HostMountedFileSystem mountpoint : fileSystems) {
			snapRestoreCommand.append("-fs", mountpoint.getAbsoluteIdentifier());
		}
		snapRestoreCommand.append("-snapname", snapshot.getName());
		snapRestoreCommand.append("-force");
		snapRestoreCommand.append("-noprompt");

		// Execute the command
		executeSnapDriveCommand(snapRestoreCommand);
	}

	/**
	 * @see SnapDriveLegacyInterface#restoreVolumeGroups(java.util.Set, com.soltevo.snapfile.model.TakenSnapshotBucket)
	 */
	public void restoreVolumeGroups(Set<HostVolumeGroup> volumeGroups, TakenSnapshotBucket snapshotBucket) {
		// Find a snapshot that spans the volume groups
		Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(volumeGroups);
		Snapshot snapshot = snapshots.iterator().next();

		// Build the snapdrive command
		ShellCommand snapRestoreCommand = new ShellCommand(SNAPDRIVE, "snap", "restore");
		for (HostVolumeGroup volumeGroup : volumeGroups) {
			snapRestoreCommand.append("-vg", volumeGroup.getAbsoluteIdentifier());
		}
		snapRestoreCommand.append("-snapname", snapshot.getName());
		snapRestoreCommand.append("-force");
		snapRestoreCommand.append("-noprompt");

		// Execute the command
		executeSnapDriveCommand(snapRestoreCommand);
	}

	/**
	 * @see SnapDriveLegacyInterface#snapConnectBaseDevices(java.util.Map, com.soltevo.snapfile.model.TakenSnapshotBucket,
	 *      SpaceReservation, String)
	 */
	public Map<BaseDevice, BaseDevice> snapConnectBaseDevices(Map<BaseDevice, LUN> baseDeviceMap, TakenSnapshotBucket snapshotBucket, SpaceReservation spaceReservation,
			String volumePrefix) {
		// Find a snapshot that spans all the base devices
		Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(baseDeviceMap.keySet());
		// Only the first snapshot found is used. An empty result makes iterator().next() throw
		// NoSuchElementException.
		Snapshot snapshot = snapshots.iterator().next();

		// Build the snapdrive command
		ShellCommand snapConnectCommand = new ShellCommand(SNAPDRIVE, "snap", "connect");
		for (Map.Entry<BaseDevice, LUN> entry : baseDeviceMap.entrySet()) {
			// Add the source LUN (which will be connected at the destination)
			snapConnectCommand.append("-lun");
			snapConnectCommand.append(entry.getKey().getLUN().getPathWithoutLeadingSlash());

			// Add the destination LUN
			snapConnectCommand.append(entry.getValue().getPathWithoutLeadingSlash());
		}

		snapConnectCommand.append("-snapname", snapshot.getAbsolutePath());
		// There is no default branch. Any other SpaceReservation value adds no reservation flag,
		// leaving the choice to snapdrive.
		switch (spaceReservation) {
			case YES:
				snapConnectCommand.append("-reserve");
				break;
			case NO:
				snapConnectCommand.append("-noreserve");
				break;
		}

		// The volume prefix is added only when it is non-blank.
		if (!StringUtils.isBlank(volumePrefix)) {
			snapConnectCommand.append("-prefixfv");
			snapConnectCommand.append(volumePrefix);
		}

		// Execute the command
		SnapDriveResult result = executeSnapDriveCommand(snapConnectCommand);

		// This list stores all of the flex clone volumes that were created, if any
		final List<String> flexCloneVolumeNames = new ArrayList<String>();

		// Iterate through the output and look for flex clone volumes
		for (String line : result.getRawShellResult().getStdOut()) {
			Matcher matcher = VOLUME_CLONE_PATTERN.matcher(line);
			if (matcher.find()) {
				flexCloneVolumeNames.add(matcher.group(1));
			}
		}

		// Do a discovery to see what showed up
		final BaseDeviceSet baseDeviceSet = listBaseDevices();

		// Now create a map of source base device to mounted base device
		final Map<BaseDevice, BaseDevice> connectedBaseDeviceMap;
		connectedBaseDeviceMap = CollectionUtils.map(baseDeviceMap.keySet(), new Transformer<BaseDevice, BaseDevice>() {
			@Override
			public BaseDevice transform(BaseDevice sourceBaseDevice) {
				// Grab the LUN that is connected for the source base device
				final LUN requestedConnectedLun = baseDeviceMap.get(sourceBaseDevice);

				// See if we have the right LUN on the original volume.
				// If this is not the case, and so we have flex clones connected, look through our list of flex clones to
				// find the right LUN
				BaseDevice connectedBaseDevice = baseDeviceSet.findByLUN(requestedConnectedLun);
				// A LUN connected from a flex clone lives on the clone volume, not the requested
				// one. The lookup is retried with the same LUN path on each clone volume found in
				// the output, and the first hit is used. If none matches, this source device maps
				// to null.
				if (connectedBaseDevice == null) {
					for (String flexCloneVolumeName : flexCloneVolumeNames) {
						LUN lookupLun = new LUN(new Volume(flexCloneVolumeName, CloneState.CLONE), requestedConnectedLun.getPath(), CloneState.NOT_CLONE);
						connectedBaseDevice = baseDeviceSet.findByLUN(lookupLun);
						if (connectedBaseDevice != null) {
							break;
						}
					}
				}

				return connectedBaseDevice;
			}
		});

		return connectedBaseDeviceMap;
	}

	/**
	 * @see SnapDriveLegacyInterface#snapConnectFileSystems(String, java.util.Map, com.soltevo.snapfile.model.TakenSnapshotBucket, SpaceReservation, boolean, String)
	 */
	public void snapConnectFileSystems(String originatingHost, Map<HostMountedFileSystem, File> mountpointMap, TakenSnapshotBucket snapshotBucket,
			SpaceReservation spaceReservation, boolean isPersistent, String volumePrefix) {
		// Build the snapdrive snap connect command
		ShellCommand snapConnectCommand = new ShellCommand(SNAPDRIVE, "snap", "connect");

		// Build the filespecs and add to command
		Boolean isNfs = null;
		for (Map.Entry<HostMountedFileSystem, File> mountpointPair : mountpointMap.entrySet()) {
			final File connectedMountPoint = mountpointPair.getValue();

			// Check to see if we are trying to mix NFS filesystems (can't be mixed in SDU)
			if (isNfs == null) {
				isNfs = mountpointPair.getKey().isNFS();
			} else {
				if (isNfs != mountpointPair.getKey().isNFS()) {
					throw new IllegalArgumentException("NFS and non-NFS filesystems must be connected separately");
				}
			}

			// Add to the command
			snapConnectCommand.append("-fs");
			snapConnectCommand.append(mountpointPair.getKey().getAbsoluteIdentifier());
			snapConnectCommand.append(connectedMountPoint.getAbsolutePath());

			// For NFS a volume prefix is passed with the -destfv flag instead of the -prefixfv flag.
			if (!StringUtils.isBlank(volumePrefix) && isNfs) {
				Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(mountpointPair.getKey());
				Snapshot snapshot = snapshots.iterator().next();
				String sourceVolumePath = snapshot.getVolume().getAbsolutePath();
				String destVolumeName = volumePrefix + '_' + snapshot.getVolume().getName();

				snapConnectCommand.append("-destfv");
				snapConnectCommand.append(sourceVolumePath);
				snapConnectCommand.append(destVolumeName);
			}
		}

		// Find a snapshot for the filesystems that were provided for connection (snapdrive requires that the snapshot
		// exists appropriately)
		Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(mountpointMap.keySet());
		Snapshot snapshot = snapshots.iterator().next();
		snapConnectCommand.append("-snapname", snapshot.getAbsolutePath());

		// Connections are persistent unless the caller says otherwise. -autorename is always
		// added.
		if (!isPersistent) {
			snapConnectCommand.append("-nopersist");
		}

		snapConnectCommand.append("-autorename");

		switch (spaceReservation) {
			case YES:
				snapConnectCommand.append("-reserve");
				break;

			case NO:
				snapConnectCommand.append("-noreserve");
				break;
		}

		// The -prefixfv flag is only used for non-NFS
		if (!StringUtils.isBlank(volumePrefix) && !isNfs) {
			snapConnectCommand.append("-prefixfv");
			snapConnectCommand.append(volumePrefix);
		}

		executeSnapDriveCommand(snapConnectCommand);
	}

	/**
	 * @see SnapDriveLegacyInterface#snapDisconnectBaseDevices(java.util.Set)
	 */
	public void snapDisconnectBaseDevices(Set<BaseDevice> baseDevices) {
		// Build the command
		ShellCommand snapDisconnectCommand = new ShellCommand(SNAPDRIVE, "snap", "disconnect");

		// Build the filespecs
		for (BaseDevice baseDevice : baseDevices) {
			snapDisconnectCommand.append("-lun", baseDevice.getLUN().getAbsolutePath());
		}

		// A LUN that is already gone is treated as disconnected.
		executeSnapDriveCommandIgnoringErrors(snapDisconnectCommand, SnapDriveUnixErrorCode.LUN_NOT_FOUND);
	}

	/**
	 * @see SnapDriveLegacyInterface#snapDisconnectFileSystems(java.util.Set)
	 */
	public void snapDisconnectFileSystems(Set<HostMountedFileSystem> mountpoints) {
		ShellCommand snapDisconnectCommand = new ShellCommand(SNAPDRIVE, "snap", "disconnect");

		// Build the filespecs
		for (HostMountedFileSystem mountpoint : mountpoints) {
			snapDisconnectCommand.append("-fs", mountpoint.getAbsoluteIdentifier());
		}

		// A filesystem that no longer exists is treated as disconnected.
		executeSnapDriveCommandIgnoringErrors(snapDisconnectCommand, SnapDriveUnixErrorCode.FILESPEC_DOES_NOT_EXIST_CANNOT_DELETE);
	}

	/**
	 * @see SnapDriveLegacyInterface#snapDisconnectVolumeGroups(java.util.Set, boolean)
	 */
	public void snapDisconnectVolumeGroups(Set<HostVolumeGroup> volumeGroups, boolean forceDisconnect) {
		ShellCommand snapDisconnectCommand = new ShellCommand(SNAPDRIVE, "snap", "disconnect");

		for (HostVolumeGroup volumeGroup : volumeGroups) {
			snapDisconnectCommand.append("-vg", volumeGroup.getName());
		}

		// -full is added only when forced.
		if (forceDisconnect) {
			snapDisconnectCommand.append("-full");
		}

		executeSnapDriveCommandIgnoringErrors(snapDisconnectCommand, SnapDriveUnixErrorCode.FILESPEC_DOES_NOT_EXIST_CANNOT_DELETE);
	}

	/**
	 * @see SnapDriveLegacyInterface#storageDisconnectFileSystems(java.util.Set)
	 */
	public void storageDisconnectFileSystems(Set<HostMountedFileSystem> mountpoints) {
		ShellCommand storageDisconnectCommand = new ShellCommand(SNAPDRIVE, "storage", "disconnect");

		// Build the filespecs
		for (HostMountedFileSystem mountpoint : mountpoints) {
			storageDisconnectCommand.append("-fs", mountpoint.getAbsoluteIdentifier());
		}

		executeSnapDriveCommandIgnoringErrors(storageDisconnectCommand, SnapDriveUnixErrorCode.FILESPEC_DOES_NOT_EXIST_CANNOT_DELETE);
	}

	/**
	 * @see SnapDriveLegacyInterface#storageDeleteFileSystems(java.util.Set)
	 */
	public void storageDeleteFileSystems(Set<HostMountedFileSystem> mountpoints) {
		ShellCommand storageDeleteCommand = new ShellCommand(SNAPDRIVE, "storage", "delete");

		// Build the filespecs
		for (HostMountedFileSystem mountpoint : mountpoints) {
			storageDeleteCommand.append("-fs", mountpoint.getAbsoluteIdentifier());
		}

		executeSnapDriveCommandIgnoringErrors(storageDeleteCommand, SnapDriveUnixErrorCode.FILESPEC_DOES_NOT_EXIST_CANNOT_DELETE);
	}

	/**
	 * @see SnapDriveLegacyInterface#storageDeleteBaseDevices(java.util.Set)
	 */
	public void storageDeleteBaseDevices(Set<BaseDevice> baseDevices) {
		ShellCommand storageDeleteCommand = new ShellCommand(SNAPDRIVE, "storage", "delete");

		// Build the filespecs
		for (BaseDevice baseDevice : baseDevices) {
			storageDeleteCommand.append("-lun", baseDevice.getLUN().getAbsolutePath());
		}

		executeSnapDriveCommandIgnoringErrors(storageDeleteCommand, SnapDriveUnixErrorCode.LUN_NOT_FOUND);
	}

	/**
	 * @see SnapDriveLegacyInterface#storageDeleteVolumeGroups(java.util.Set, boolean)
	 */
	public void storageDeleteVolumeGroups(Set<HostVolumeGroup> volumeGroups, boolean forceDelete) {
		ShellCommand storageDeleteCommand = new ShellCommand(SNAPDRIVE, "storage", "delete");

		for (HostVolumeGroup volumeGroup : volumeGroups) {
			storageDeleteCommand.append("-vg", volumeGroup.getName());
		}

		// -full is added only when forced.
		if (forceDelete) {
			storageDeleteCommand.append("-full");
		}

		executeSnapDriveCommandIgnoringErrors(storageDeleteCommand, SnapDriveUnixErrorCode.FILESPEC_DOES_NOT_EXIST_CANNOT_DELETE);
	}

	/**
	 * @see SnapDriveLegacyInterface#deleteSnapshotBucket(TakenSnapshotBucket)
	 */
	public void deleteSnapshotBucket(TakenSnapshotBucket snapshotBucket) {
		// Snapshots are deleted one at a time. The first failure stops the loop, and any snapshots
		// not yet deleted stay in place.
		for (Snapshot snapshot : snapshotBucket.getSnapshots()) {
			deleteSnapshot(snapshot);
		}
	}

	/**
	 * Deletes a snapshot.
	 */
	private void deleteSnapshot(Snapshot snapshot) {
		executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "snap", "delete", "-snapname", snapshot.getAbsolutePath()));
	}

	/**
	 * Gets the storage for a mount point.
	 */
	public HostMountedFileSystem showStorage(File mountpoint) {
		StorageShowResult storageShowResult;
		try {
			SnapDriveResult snapDriveResult = null;
			//For SDU >= 4.2 use -v  to show hidden fs as well apart from normal
			if (getVersion().isGreaterThanOrEqualTo(SDU_4_2)) {
				snapDriveResult = executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "storage", "show", "-fs", mountpoint.getAbsolutePath(), "-v"));
			} else {
				snapDriveResult = executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "storage", "show", "-fs", mountpoint.getAbsolutePath()));
			}

			storageShowResult = new StorageShowResult(snapDriveResult, this);
		} catch (SnapDriveUnixExecutionException e) {

			storageShowResult = new StorageShowResult(e);
		}
		return storageShowResult.findHostMountedFileSystemByMountpoint(mountpoint);
	}

	/**
	 * Shows the hosts volume group.
	 */
	public HostVolumeGroup showHostVolumeGroup(String volumeGroupName) {
		StorageShowResult storageShowResult;
		try {
			SnapDriveResult snapDriveResult = executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "storage", "show", "-vg", volumeGroupName));
			storageShowResult = new StorageShowResult(snapDriveResult, this);
		} catch (SnapDriveUnixExecutionException e) {

			storageShowResult = new StorageShowResult(e);
		}
		return storageShowResult.findHostVolumeGroup(volumeGroupName);
	}

	/**
	 * Lists all base devices.
	 */
	public BaseDeviceSet listBaseDevices() {
		StorageShowResult storageShowResult;
		try {
			SnapDriveResult snapDriveResult = executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "storage", "show", "-dev"));
			storageShowResult = new StorageShowResult(snapDriveResult, this);
		} catch (SnapDriveUnixExecutionException e) {

			storageShowResult = new StorageShowResult(e);
		}
		return storageShowResult.getBaseDeviceSet();
	}

	/**
	 * @see SnapDriveLegacyInterface#discoverFileSystemsAndHostVolumesUpon(HostVolumeGroup)
	 */
	public HostVolumeGroupDiscoveryResult discoverFileSystemsAndHostVolumesUpon(HostVolumeGroup hostVolumeGroup) {
		// Run the snap drive command based on the host volume group
		StorageShowResult storageShowResult;
		try {
			SnapDriveResult snapDriveResult = executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "storage", "show", "-vg", hostVolumeGroup.getName()));
			storageShowResult = new StorageShowResult(snapDriveResult, this);
		} catch (SnapDriveUnixExecutionException e) {

			storageShowResult = new StorageShowResult(e);
		}

		// Build up the newly found host volumes
		SnapDriveOperableSet<HostVolume> unmountedHostVolumes = new SnapDriveOperableSet<HostVolume>();
		for (FileSystemStore fileSystemStore : storageShowResult.getUnmountedFileSystemStores()) {
			// This relies on every unmounted store reported for a volume group being a HostVolume;
			// anything else throws ClassCastException.
			unmountedHostVolumes.add((HostVolume) fileSystemStore);
		}

		return new HostVolumeGroupDiscoveryResult(storageShowResult.getMountedFileSystems(), unmountedHostVolumes);
	}

	/**
	 * @see SnapDriveLegacyInterface#listSnapshots(String, SnapDriveOperableSet)
	 */
	@SuppressWarnings("serial")
	public List<FoundSnapshot> listSnapshots(String longSnapname, SnapDriveOperableSet<?> snapDriveOperableSet) {
		// A LinkedHashSet drops snapshots reported for several operables and keeps first-seen
		// order. One snap list command runs per operable, each with the longer timeout.
		Set<FoundSnapshot> snapshots = new LinkedHashSet<FoundSnapshot>();
		for (SnapDriveOperable snapDriveOperable : snapDriveOperableSet) {
			ShellCommand snapListCommand = new ShellCommand(SNAPDRIVE, "snap", "list");
			snapListCommand.append(fileSpecTranslator.translateToFileSpec(snapDriveOperable));
			snapListCommand.append("-snapname", longSnapname);

			// Run the snap list command with the list timeout
			SnapDriveResult snapDriveResult = executeSnapDriveCommand(snapListCommand, SNAPSHOT_LIST_TIMEOUT_MSEC);

			// Parse out the snapshots
			SnapListResult snapListResult = new SnapListResult(snapDriveResult);

			// Might be empty
			snapshots.addAll(snapListResult.getSnapshots());
		}

		return new ArrayList<FoundSnapshot>(snapshots);
	}

	public ConfigListManagementPathResult listStorageSystemManagementPaths() {
		ShellCommand configListManagementPathCommand = new ShellCommand(SNAPDRIVE, "config", "list", "-mgmtpath");

		try {
			return new ConfigListManagementPathResult(executeSnapDriveCommand(configListManagementPathCommand));
		} catch (SnapDriveException e) {
			logger.internalTrace("Ignoring exception received from 'snapdrive config list -mgmtpath'", e);
			// The exception from this call is ignored and an empty result is returned
			return new ConfigListManagementPathResult();
		}
	}

	/**
	 * Group 1 is the key, a run of non-space characters at the start of the line. The value is
	 * either the text between the first pair of double quotes (group 2, stopped at the first
	 * closing quote) or a run of non-space characters (group 3). For example, name="a b" gives "a
	 * b" and name=val # note gives "val". A line with nothing after '=' or with leading whitespace
	 * does not match.
	 */
	private static final Pattern CONFIGURATION_KEY_VALUE_PAIR = Pattern.compile("^([\\S?]+)=(?:(?:\"(.*?)\")|(\\S+))");

	/**
	 * @see SnapDriveLegacyInterface#showConfig()
	 */
	public Map<String, String> showConfig() {
		// Don't use the executeSnapDriveCommand, since the RBAC setting isn't known yet. Use the root shell executor.
		SnapDriveResult snapDriveResult = new SnapDriveResult(rootShellExecutor.execute(new ShellCommand(SNAPDRIVE, "config", "show")));
		ShellResult shellResult = snapDriveResult.getRawShellResult();

		// Create the map
		Map<String, String> configurationKeyValuePairs = new HashMap<String, String>();

		// Go through the output and parse it into the map
		for (String line : shellResult.getStdOut()) {
			// Match the regex
			Matcher matcher = CONFIGURATION_KEY_VALUE_PAIR.matcher(line);
			// lookingAt anchors the match at the line start but allows trailing text. Lines that
			// do not match are skipped. If a key appears twice, the later line wins.
			if (matcher.lookingAt()) {
				// Grab the key and value
				String key = matcher.group(1);
				String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
				configurationKeyValuePairs.put(key, value);
			}
		}

		return Collections.unmodifiableMap(configurationKeyValuePairs);
	}

	/**
	 * Takes the first "Version x.y.z" in the combined output, for example "Version 4.2.0" gives
	 * "4.2.0". Output without it throws SnapDriveException.
	 */
	private static final Pattern SDU_VERSION_PATTERN = Pattern.compile("Version ([0-9\\.]+)");

	public Version getVersion() {
		// Run the command
		SnapDriveResult versionResult = executeSnapDriveCommand(new ShellCommand(SNAPDRIVE, "version"));
		String commandOutput = versionResult.getRawShellResult().allOutAsString().trim();

		// Match the version string
		Matcher matcher = SDU_VERSION_PATTERN.matcher(commandOutput);
		if (!matcher.find()) {
			throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_VERSION_PARSE_ERROR, commandOutput));
		}

		String rawVersionString = matcher.group(1);
		return new Version(rawVersionString);
	}

	/**
	 * Executes a snap drive command.
	 */
	private SnapDriveResult executeSnapDriveCommand(ShellCommand command) {
		// A null timeout selects the executor's default, untimed execute.
		return executeSnapDriveCommand(command, null);
	}

	/**
	 * Returns the {@link ShellExecutor} to use to execute shell commands.
	 */
	ShellExecutor getShellExecutor() {
		// See if we need to create the shell executor. If we do, we need to grab the config so we can see if RBAC is
		// enabled or not.
		if (effectiveUserShellExecutor == null) {
			if (snapDriveUnixConfiguration == null) {
				snapDriveUnixConfiguration = new SnapDriveUnixConfiguration(showConfig());
			}

			// Create the appropriate shell executor
			if (snapDriveUnixConfiguration.isRBACEnabled()) {
				// In this case, RBAC is enabled for SDU, so we need to use the appropriate shell executor
				if (effectiveUserWrapper.getWrapped().equals(operatingSystem.getUser())) {
					// Just use a regular one, since the user is the same
					effectiveUserShellExecutor = ShellExecutorFactory.createShellExecutor();
				} else {
					// The user is different so use the factory to create a new one
					effectiveUserShellExecutor = ShellExecutorFactory.createUserSwitchingShellExecutor(effectiveUserWrapper.getWrapped().getName());
				}
			} else {
				// We don't use a user switching shell executor, it's just not needed
				effectiveUserShellExecutor = ShellExecutorFactory.createShellExecutor();
			}
		}
		return effectiveUserShellExecutor;
	}

	/**
	 * Executes a snap drive command.
	 * 
	 * @param command
	 *            - The command to execute
	 * @param timeout
	 *            - The timeout
	 * 
	 * @return - The SnapDriveResult from executing the command.
	 */
	protected SnapDriveResult executeSnapDriveCommand(ShellCommand command, Long timeout) {
		ShellResult commandResult;
		if (timeout == null) {
			commandResult = getShellExecutor().execute(command);
		} else {
			commandResult = getShellExecutor().execute(command, timeout);
		}
		return new SnapDriveResult(commandResult);
	}

	/**
	 * Executes a snap drive command ignoring the provided errors
	 * 
	 * @param command
	 *            - The command to execute
	 * @param errorsToIgnore
	 *            - The errors to ignore
	 */
	protected void executeSnapDriveCommandIgnoringErrors(ShellCommand command, SnapDriveUnixErrorCode... errorsToIgnore) {
		try {
			executeSnapDriveCommand(command);
		} catch (SnapDriveException e) {
			// Only failures whose cause carries one of the given error codes are swallowed. This
			// lets deleting or disconnecting something already gone count as success. Every other
			// exception is rethrown unchanged.
			if (e.getCause() instanceof SnapDriveExecutionException) {
				SnapDriveUnixExecutionException snapDriveExecutionException = (SnapDriveUnixExecutionException) e.getCause();
				if (org.apache.commons.collections.CollectionUtils.containsAny(snapDriveExecutionException.getErrorCodes(), Arrays.asList(errorsToIgnore))) {
					return;
				}
			}
			throw e;
		}
	}

	public void cloneSplitDestroyFileSystem(Set<HostMountedFileSystem> fileSpecs) {
		// Build the command
		ShellCommand snapDisconnectCommand = new ShellCommand(SNAPDRIVE, "snap", "disconnect");

		// Build the filespecs
		snapDisconnectCommand.append("-fs");

		for (HostMountedFileSystem hostMountedFileSystem : fileSpecs) {
			snapDisconnectCommand.append(hostMountedFileSystem.getAbsoluteIdentifier());
			logger.internal("Added mountpoint : " + hostMountedFileSystem.getAbsoluteIdentifier());
		}
		snapDisconnectCommand.append("-split");

		logger.debug(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_BEGIN, fileSpecs.toString());
		try {
			executeSnapDriveCommand(snapDisconnectCommand);
			logger.debug(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_END, fileSpecs.toString());
		} catch (SnapDriveUnixExecutionException e) {
			logger.error(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_ERROR, fileSpecs.toString());
			logger.internal("Exception occured" + e);
			throw e;
		}
	}

	public void cloneSplitDestroyBaseDevice(Set<BaseDevice> baseDevices) {
		// Build the command
		ShellCommand snapDisconnectCommand = new ShellCommand(SNAPDRIVE, "snap", "disconnect");

		// Build the filespecs
		snapDisconnectCommand.append("-lun");

		for (BaseDevice baseDevice : baseDevices) {
			snapDisconnectCommand.append(baseDevice.getLUN().getAbsolutePath());
			logger.internal("Added mountpoint : " + baseDevice.getLUN().getAbsolutePath());
		}
		snapDisconnectCommand.append("-split");

		logger.debug(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_BEGIN, baseDevices.toString());

		try {
			executeSnapDriveCommand(snapDisconnectCommand);
			logger.debug(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_END, baseDevices.toString());
		} catch (SnapDriveUnixExecutionException e) {
			logger.error(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_ERROR, baseDevices.toString());
			logger.internal("Exception occured" + e);
			throw e;
		}

	}

	public void cloneSplitDestroyHostVolume(Set<HostVolumeGroup> volumeGroups) {
		// Build the command
		ShellCommand snapDisconnectCommand = new ShellCommand(SNAPDRIVE, "snap", "disconnect");

		// Build the filespecs
		snapDisconnectCommand.append("-vg");

		for (HostVolumeGroup hostVolume : volumeGroups) {
			snapDisconnectCommand.append(hostVolume.getName());
			logger.internal("Added mountpoint : " + hostVolume.getName());
		}
		// -full and -split both apply to every listed volume group.
		snapDisconnectCommand.append("-full");
		snapDisconnectCommand.append("-split");

		logger.debug(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_BEGIN, volumeGroups.toString());
		try {
			executeSnapDriveCommand(snapDisconnectCommand);
			logger.debug(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_END, volumeGroups.toString());
		} catch (SnapDriveUnixExecutionException e) {
			logger.error(MsgKey.SNAPDRIVE_CLONE_SPLIT_DESTROY_ERROR, volumeGroups.toString());
			logger.internal("Exception occured" + e);
			throw e;
		}
	}

	public SnapDriveResult findCloneTypeForFileSystems(Set<HostMountedFileSystem> fileSpecs) {
		// Build the command
		ShellCommand storageShowFSCommand = new ShellCommand(SNAPDRIVE, "storage", "show");

		// Build the filespecs
		storageShowFSCommand.append("-fs");
		SnapDriveResult snapDriveResult;
		// Returns null when the command fails with SnapDriveUnixExecutionException, so callers
		// must check for null. Other SnapDriveExceptions propagate.
		try {
			for (HostMountedFileSystem hostMountedFileSystem : fileSpecs) {
				storageShowFSCommand.append(hostMountedFileSystem.getAbsoluteIdentifier());
				logger.internal("Added mountpoint : " + hostMountedFileSystem);
			}
			snapDriveResult = executeSnapDriveCommand(storageShowFSCommand);
		} catch (SnapDriveUnixExecutionException e) {
			logger.internal("Error in finding the clone type " + e);
			snapDriveResult = null;
		}

		return snapDriveResult;
	}

	public SnapDriveResult findCloneTypeForHostVolumeGroups(Set<HostVolumeGroup> volumeGroups) {
		// Build the command
		ShellCommand storageShowCommand = new ShellCommand(SNAPDRIVE, "storage", "show");

		// Build the vgspecs
		storageShowCommand.append("-vg");
		SnapDriveResult snapDriveResult;
		// Returns null on SnapDriveUnixExecutionException. All volume groups share the single -vg
		// flag.
		try {
			for (HostVolumeGroup hostVolumeGroup : volumeGroups) {
				storageShowCommand.append(hostVolumeGroup.getName());
				logger.internal("Added mountpoint : " + hostVolumeGroup.getName());
			}
			snapDriveResult = executeSnapDriveCommand(storageShowCommand);
		} catch (SnapDriveUnixExecutionException e) {
			logger.internal("Error in finding the clone type " + e);
			snapDriveResult = null;
		}
		return snapDriveResult;
	}

	public SnapDriveResult findCloneTypeForBaseDevices(Set<BaseDevice> baseDevices) {
		// Build the command
		ShellCommand storageShowFSCommand = new ShellCommand(SNAPDRIVE, "storage", "show");

		// Build the filespecs
		storageShowFSCommand.append("-lun");
		SnapDriveResult snapDriveResult;
		// Returns null on SnapDriveUnixExecutionException. All LUN paths share the single -lun
		// flag.
		try {
			for (BaseDevice baseDevice : baseDevices) {
				storageShowFSCommand.append(baseDevice.getLUN().getAbsolutePath());
				logger.internal("Added mountpoint : " + baseDevice.getLUN().getAbsolutePath());
			}
			snapDriveResult = executeSnapDriveCommand(storageShowFSCommand);
		} catch (SnapDriveUnixExecutionException e) {
			logger.internal("Error in finding the clone type " + e);
			snapDriveResult = null;
		}

		return snapDriveResult;
	}

	/**
	 * These return property names, not values.
	 */
	public String getVersionRegexProperty() {
		return "sdu.supported.versions.regex";
	}

	public String getVersionMinimumRequiredProperty() {
		return "sdu.supported.versions.minimumRequired";
	}

	public String getVersionRejectProperty() {
		return "sdu.supported.versions.reject";
	}

	public OperatingSystem getOperatingSystem() {
		return operatingSystem;
	}

	public ZAPIRunnerFactory getZapiRunnerFactory() {
		return zapiRunnerFactory;
	}

	/**
	 * True only when the exception's error codes include SNAPSHOT_NOT_FOUND.
	 */
	public boolean isSnapshotNotFoundException(SnapDriveUnixExecutionException snapDriveExecutionException) {
		boolean snapshotNotFoundError = false;
		if (snapDriveExecutionException.getErrorCodes().contains(SnapDriveUnixErrorCode.SNAPSHOT_NOT_FOUND)) {
			snapshotNotFoundError = true;
		}
		return snapshotNotFoundError;
	}
}
