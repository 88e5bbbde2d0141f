/*
 * Turns the standard output of a SnapDrive for Unix storage show command into host-side storage
 * objects: base devices, volume groups, host volumes, mounted file systems and unmounted stores.
 * The parsing constructor reads the output twice. The first pass reads the device table after the
 * first line starting with "-". The second pass reads the header lines above it, because the disk
 * group lines need the base device set that the table produces. NFS exports are built either at
 * once, by asking the storage system for the export's actual path, or from a following Actual Path
 * line, depending on the SnapDrive version. AIX logical volume listings and storage system
 * management paths are fetched lazily and cached per result, and callers read the outcome through
 * the getters and finder methods.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.DeviceType;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Version;
import com.soltevo.common.zapi.InvalidTargetException;
import com.soltevo.common.zapi.ZAPIExecuteException;
import com.soltevo.common.zapi.ZAPIRunner;
import com.soltevo.filer.nfs.NfsExportfsStoragePath;
import com.soltevo.snapfile.common.SnapFileUtils;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.Device;
import com.soltevo.snapfile.model.FileSystemStore;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostSideFileSystem;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.HostVolumeContent;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.NFSExport;
import com.soltevo.snapfile.model.NFSFileSystem;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.springframework.util.Assert;

/**
 * Parses SnapDrive for Unix storage show results.
 * <p>
 * The output holds a table of LUN devices, and before it the disk groups, host volumes, file systems and NFS devices
 * that are built on them.
 */
class StorageShowResult {

	private static final NALogger logger = NALogger.getLogger(StorageShowResult.class);

	/* Patterns for the lines of the storage show output. */
	private static final Pattern TABLE_ROW = Pattern.compile("(\\S+)\\s+\\S+\\s+(\\S+)\\s.*?(\\S+)\\s+(\\S+):(\\S+).*");
	/**
	 * Group 1 is the disk group name and group 2 its type. The type is kept per group so that
	 * "LVM_AIX" groups can later be checked for jfs2log volumes.
	 */
	private static final Pattern DISK_GROUP = Pattern.compile("dg: (\\S+)\\s+dgtype\\s+(\\S+).*");
	private static final Pattern HOST_VOLUME = Pattern.compile("hostvol: (\\S+)\\s+state: (\\S+).*");
	/**
	 * Group 2 is either the literal NOT MOUNTED or a mount path, and the optional group 3 is the
	 * word in parentheses after it. For example, "fs: /dev/vg1/lv1 mount point: /mnt/a
	 * (persistent)" gives device /dev/vg1/lv1, mount point /mnt/a and group 3 "persistent".
	 */
	private static final Pattern FILE_SYSTEM = Pattern.compile("fs: (\\S+)\\s+mount point: (NOT MOUNTED|\\S+)(?:\\s+\\((\\S+)\\))?.*");
	private static final Pattern FILE_SYSTEM_ON_RAW = Pattern.compile("raw device: (\\S+)\\s+mount point: (NOT MOUNTED|\\S+)(?:\\s+\\((\\S+)\\))?.*");
	/**
	 * Group 1 is the storage system and group 2 the export path. For example, "NFS device:
	 * filer1:/vol/v1/q mount point: /mnt/n" gives filer1, /vol/v1/q and /mnt/n.
	 */
	private static final Pattern NFS_DEVICE = Pattern.compile("NFS device: (\\S+):(\\S+)\\s+mount point: (NOT MOUNTED|\\S+)(?:\\s+\\((\\S+)\\))?.*");
	/**
	 * Group 3 is optional, so an Actual Path that ends right after the colon still matches, with a
	 * null group 3.
	 */
	private static final Pattern ACTUAL_PATH = Pattern.compile("Protocol: (\\S+)\\s+Actual Path: (\\S+):(\\S+)?.*");
	
	/**
	 * Pairs a base device with its MPIO path type. Primary ("P") paths sort before all others, then devices are ordered
	 * by their absolute identifier.
	 */
	private static class BaseDeviceMPIOPathTuple implements Comparable<BaseDeviceMPIOPathTuple> {

		private BaseDevice baseDevice;
		private String mpioPathType;

		BaseDeviceMPIOPathTuple(BaseDevice baseDevice, String mpioPath) {
			this.baseDevice = baseDevice;
			this.mpioPathType = mpioPath;
		}

		@Override
		public int compareTo(BaseDeviceMPIOPathTuple other) {
			// Only the literal "P" counts as primary. When both tuples are "P", or neither is, the
			// order falls through to the absolute identifier.
			if (mpioPathType.equals("P") && !other.mpioPathType.equals("P")) {
				return -1;
			} else if (!mpioPathType.equals("P") && other.mpioPathType.equals("P")) {
				return 1;
			}
			return baseDevice.getAbsoluteIdentifier().compareTo(other.baseDevice.getAbsoluteIdentifier());
		}

		@Override
		public int hashCode() {
			// Hash and equality both use the path type and the device, so the same device listed
			// under two path types gives two unequal tuples.
			return new HashCodeBuilder().append(mpioPathType.hashCode()).append(baseDevice.hashCode()).toHashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof BaseDeviceMPIOPathTuple)) {
				return false;
			}
			BaseDeviceMPIOPathTuple other = (BaseDeviceMPIOPathTuple) obj;
			return mpioPathType.equals(other.mpioPathType) && baseDevice.equals(other.baseDevice);
		}

		@Override
		public String toString() {
			return String.format("%s (Path=%s)", baseDevice, mpioPathType);
		}
	}
	
	/**
	 * Filled only from the device table, with at most one base device kept per LUN.
	 */
	private final BaseDeviceSet baseDeviceSet;
	private final SnapDriveOperableSet<HostMountedFileSystem> mountedFileSystems;
	/**
	 * Holds host volumes, raw devices, partitions or NFS exports whose line says NOT MOUNTED.
	 */
	private final Set<FileSystemStore> unmountedFileSystemStores;
	private final SnapDriveOperableSet<HostVolumeGroup> volumeGroups;
	/**
	 * Created on the first AIX lookup. It keeps one lsvg -l result per volume group, so the
	 * command runs at most once per group.
	 */
	private Map<HostVolumeGroup, AixLogicalVolumeListResult> logicalVolumeListResults;
	private SnapDriveUnixCli snapDriveUnixCli;
	/**
	 * Fetched the first time an NFS device needs it and then reused for every later NFS device
	 * line.
	 */
	private ConfigListManagementPathResult storageSystemManagementPaths;
	
	/**
	 * On this path snapDriveUnixCli and the lazy caches stay null, so only the getters and finders
	 * over the empty collections are usable.
	 */
	StorageShowResult(SnapDriveUnixExecutionException snapDriveExecutionException) {

		// A root file system not managed by SnapDrive yields an empty result; any other error is rethrown.
		if (snapDriveExecutionException.getErrorCodes().contains(SnapDriveUnixErrorCode.ROOT_FS_NOT_MANAGED_BY_SNAPDRIVE)) {
			baseDeviceSet = new BaseDeviceSet();
			mountedFileSystems = new SnapDriveOperableSet<HostMountedFileSystem>();
			volumeGroups = new SnapDriveOperableSet<HostVolumeGroup>();
			unmountedFileSystemStores = new HashSet<FileSystemStore>();
			return;
		}
		throw snapDriveExecutionException;
	}
		

	/**
	 * Throws SnapDriveUnixExecutionException when a dg line appears while no table row has been
	 * parsed, or when nothing at all could be parsed.
	 */
	StorageShowResult(SnapDriveResult snapDriveResult, SnapDriveUnixCli snapDriveUnixCli) {

		this.snapDriveUnixCli = snapDriveUnixCli;
		baseDeviceSet = new BaseDeviceSet();
		mountedFileSystems = new SnapDriveOperableSet<>();
		volumeGroups = new SnapDriveOperableSet<>();
		Map<HostVolumeGroup, String> volumeGroupTypes = new HashMap<>();
		unmountedFileSystemStores = new HashSet<>();
		Set<HostVolume> hostVolumes = new HashSet<>();
		// The analyzer is used only to classify the devices named on raw device lines.
		DeviceAnalyzer deviceAnalyzer = snapDriveUnixCli.getOperatingSystem().createDeviceAnalyzer();
		ShellResult shellResult = snapDriveResult.getRawShellResult();

		// Empty stdout skips both passes and leads straight to the final check, which then throws.
		if (shellResult.getStdOut().size() > 0) {

			boolean inTable = false;
			Map<LUN, BaseDeviceMPIOPathTuple> lunToBaseDeviceMPIOPathTupleMap = new HashMap<>();
			// Lines before the first line starting with "-" are skipped, and a blank line ends the
			// table. Rows that do not match are logged at debug level and skipped.
			for (String line : shellResult.getStdOut()) {
				if (!inTable) {
					// Seek to the top of the table
					if (line.startsWith("-")) {
						inTable = true;
					}
				} else {
					if (StringUtils.isBlank(line)) {
						break;
					}
					Matcher matcher = TABLE_ROW.matcher(line);
					if (matcher.matches()) {
						// Device Host Path Adapter LUN State Control Filer LUN Path
						String device = matcher.group(1);
						String mpioPathType = matcher.group(2);
						// Both clone states come from the same column. "lun-clone" passes true for
						// the LUN, "flex-clone" passes true for its volume, and any other value
						// passes false for both.
						CloneState lunCloneState = CloneState.valueOf("lun-clone".equalsIgnoreCase(matcher.group(3)));
						CloneState volumeCloneState = CloneState.valueOf("flex-clone".equalsIgnoreCase(matcher.group(3)));
						String filer = matcher.group(4);
						String lunPath = matcher.group(5);
						StorageSystem storageSystem = new StorageSystem(filer);
						LUN lun = new LUN(storageSystem, lunPath, lunCloneState);
						lun.getVolume().setCloneState(volumeCloneState);

						BaseDevice baseDevice = new BaseDevice(new File(device), lun);
						BaseDeviceMPIOPathTuple currentbaseDeviceMPIOPathTuple = new BaseDeviceMPIOPathTuple(baseDevice, mpioPathType);

						// A LUN can be listed once per MPIO path. Keep only the preferred entry
						// for each LUN.
						BaseDeviceMPIOPathTuple foundBaseDeviceMPIOPathTuple = lunToBaseDeviceMPIOPathTupleMap.get(lun);
						// The map is keyed by LUN, so a second row for the same LUN is compared
						// with the kept entry. For example, /dev/sdb with type S is kept first; a
						// later /dev/sdc with type P compares below it, so sdb leaves the set and
						// sdc takes its place. A row that compares equal or greater is dropped.
						if (foundBaseDeviceMPIOPathTuple == null) {
							lunToBaseDeviceMPIOPathTupleMap.put(lun, currentbaseDeviceMPIOPathTuple);
							baseDeviceSet.add(baseDevice);
						} else {

							if (currentbaseDeviceMPIOPathTuple.compareTo(foundBaseDeviceMPIOPathTuple) < 0) {
								logger.internal("Ignoring BaseDevice %s in favor of BaseDevice %s", foundBaseDeviceMPIOPathTuple,
										currentbaseDeviceMPIOPathTuple);
								baseDeviceSet.remove(foundBaseDeviceMPIOPathTuple.baseDevice);
								baseDeviceSet.add(baseDevice);
								lunToBaseDeviceMPIOPathTupleMap.put(lun, currentbaseDeviceMPIOPathTuple);
							}
						}
					} else {
						logger.debug(MsgKey.SNAPDRIVE_ERROR_PARSING_S_D_U_STORAGE_SHOW_LINE, (Object) line);
					}
				}
			}

			// These locals carry state from line to line: the most recent disk group for hostvol
			// and fs lines, and the NFS device fields for the Actual Path line that follows.
			HostVolumeGroup hostVolumeGroup = null;
			File nfsMountpoint = null;
        	String filerDataPath = null;
        	String exportPath = null;
        	String mount = null;
        	Version currentVersion = null;

			// This pass stops at the table header line, so table rows never reach the header
			// patterns.
			for (String line : shellResult.getStdOut()) {
				if (line.startsWith("-")) {
					break;
				}

				Matcher diskGroupMatcher = DISK_GROUP.matcher(line);
				Matcher volumeMatcher = HOST_VOLUME.matcher(line);
				Matcher fsMatcher = FILE_SYSTEM.matcher(line);
				Matcher fsOnRawMatcher = FILE_SYSTEM_ON_RAW.matcher(line);
				Matcher nfsDeviceMatcher = NFS_DEVICE.matcher(line);
				Matcher actualPathMatcher = ACTUAL_PATH.matcher(line);

				// Only the first matching pattern in this chain is used for each line.
				if (diskGroupMatcher.matches()) {
					String diskGroupName = diskGroupMatcher.group(1);
					String diskGroupType = diskGroupMatcher.group(2);
					// A disk group with no devices in the table is an error, since the group is
					// built from the whole base device set.
					if (baseDeviceSet.isEmpty()) {
						String error = MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_NO_DEVICES_IN_VOLUME_GROUP,
								diskGroupName, shellResult.getCommandExecuted().getUserFacingCommand(),
								shellResult.getAllOut());
						throw new SnapDriveUnixExecutionException(error);
					}
					// Each disk group receives the full base device set from the table.
					hostVolumeGroup = new HostVolumeGroup(diskGroupName, baseDeviceSet);
					volumeGroups.add(hostVolumeGroup);
					volumeGroupTypes.put(hostVolumeGroup, diskGroupType);

				} else if (volumeMatcher.matches()) {
					Assert.notNull(hostVolumeGroup, "dg: line must always come before hostvol: line in storage show output");
					String device = volumeMatcher.group(1);
					volumeMatcher.group(2);
					// The content depends on the group type recorded from the dg line. For LVM_AIX
					// groups this may run lsvg.
					HostVolumeContent content = getHostVolumeContent(hostVolumeGroup, volumeGroupTypes.get(hostVolumeGroup), device);
					hostVolumes.add(new HostVolume(new File(device), hostVolumeGroup, content));
				} else if (fsMatcher.matches()) {
					Assert.notNull(hostVolumeGroup, "dg: line must always come before hostvol: line in storage show output");
					String device = fsMatcher.group(1);
					File mountpoint = null;
					boolean isPersistent = false;
					if (!fsMatcher.group(2).equals("NOT MOUNTED")) {
						mountpoint = new File(fsMatcher.group(2));
					}
					if (fsMatcher.group(3) != null) {
						isPersistent = fsMatcher.group(3).equals("persistent");
					}
					if (mountpoint != null) {
						// The store is the host volume from an earlier hostvol line whose absolute
						// path equals the device. When there is none, findHostVolumeByDeviceName
						// yields null.
						mountedFileSystems.add(new HostSideFileSystem(mountpoint, findHostVolumeByDeviceName(hostVolumes, device)));
					} else {
						unmountedFileSystemStores.add(findHostVolumeByDeviceName(hostVolumes, device));
					}
				} else if (fsOnRawMatcher.matches()) {
					// A file system on a raw device is accepted only when the table held exactly
					// one device. That device then serves as the base for a partition or is used
					// directly.
					Assert.isTrue(baseDeviceSet.size() == 1,
							"expecting only 1 device for filesystem on raw.  got " + baseDeviceSet.size());
					BaseDevice baseDevice = baseDeviceSet.iterator().next();
					String deviceName = fsOnRawMatcher.group(1);
					File mountpoint = null;
					boolean isPersistent = false;
					if (!fsOnRawMatcher.group(2).equals("NOT MOUNTED")) {
						mountpoint = new File(fsOnRawMatcher.group(2));
					}
					if (fsOnRawMatcher.group(3) != null) {
						isPersistent = fsOnRawMatcher.group(3).equals("persistent");
					}
					Device device;
					File deviceFile = new File(deviceName);
					DeviceType deviceType = deviceAnalyzer.determineDeviceType(deviceFile);
					// A partition wraps the single base device with its partition number and the
					// file security descriptor from the operating system. A whole device reuses
					// the base device, and any other type throws.
					switch (deviceType) {
					case PARTITION: {
						int partitionNumber = deviceAnalyzer.extractPartitionNumber(deviceFile);
						device = new Partition(deviceFile, baseDevice, partitionNumber, snapDriveUnixCli.getOperatingSystem().getFileSecurityDescriptor(deviceFile));
						break;
					}
					case BASE_DEVICE:
						device = baseDevice;
						break;
					default:
						throw new SnapDriveUnixExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_UNEXPECTED_DEVICE_TYPE, deviceFile));
					}
					if (mountpoint != null) {
						mountedFileSystems.add(new HostSideFileSystem(mountpoint, device));
					} else {
						unmountedFileSystemStores.add(device);
					}
				} else if (nfsDeviceMatcher.matches()) {
                	// These fields stay in the outer locals, so a later Actual Path line builds
                	// its export from them.
                	filerDataPath = nfsDeviceMatcher.group(1);
                	exportPath = nfsDeviceMatcher.group(2);
                	mount = nfsDeviceMatcher.group(3);
                	nfsMountpoint = null;
	                if (!mount.equals("NOT MOUNTED")) {
	                	nfsMountpoint = new File(mount);
	                }
					currentVersion = this.snapDriveUnixCli.getVersion();
					// Below SDU 4.2 the export is built here. From 4.2 on, this branch only
					// records the fields, and the following Protocol/Actual Path line builds the
					// export.
					if (currentVersion.isLessThan(SnapDriveUnixCli.SDU_4_2)) {
						// Older versions print no actual path, so it is resolved on the storage system.
						String filerManagementPath = getStorageSystemManagementPath(filerDataPath);
						String actualPath = resolveActualPath(filerManagementPath, exportPath);
						// The actual path is split into a volume name and a WAFL file path. The
						// volume gets an UNKNOWN clone state because no table row describes it.
						String volName = SnapFileUtils.extractVolumeName(actualPath);
						String dirPath = SnapFileUtils.extractWAFLFilePath(actualPath);
						StorageSystem storageSystem = new StorageSystem(filerDataPath);
						Volume volume = new Volume(storageSystem, volName, CloneState.UNKNOWN);
						NFSExport export = new NFSExport(exportPath, dirPath, volume);
						if (nfsMountpoint != null) {
							mountedFileSystems.add(new NFSFileSystem(nfsMountpoint, export));
						} else {
							unmountedFileSystemStores.add(export);
						}
					}
				} else if (actualPathMatcher.matches()) {
					// Builds the export of the preceding NFS device line from the printed actual path.
					String actualPath = null;
					
					// Group 3 of the Actual Path line is read only for SDU 4.2 and later. The
					// storage system, export path and mount point come from the last NFS device
					// line seen.
					currentVersion = this.snapDriveUnixCli.getVersion();
					if (currentVersion.isGreaterThanOrEqualTo(SnapDriveUnixCli.SDU_4_2)) {
						actualPath = actualPathMatcher.group(3);
					}
					String volName = SnapFileUtils.extractVolumeName(actualPath);
					String dirPath = SnapFileUtils.extractWAFLFilePath(actualPath);

					StorageSystem storageSystem = new StorageSystem(filerDataPath);
					Volume volume = new Volume(storageSystem, volName, CloneState.UNKNOWN);
					NFSExport export = new NFSExport(exportPath, dirPath, volume);
	                if (nfsMountpoint != null) {
	                	mountedFileSystems.add(new NFSFileSystem(nfsMountpoint, export));
	                } else {
	                	unmountedFileSystemStores.add(export);
	                }
				}
			}
		}
		// Volume groups are not counted here, but a dg line cannot be accepted without base
		// devices, so any parsed group implies a non-empty base device set.
		if (baseDeviceSet.isEmpty() && mountedFileSystems.isEmpty() && unmountedFileSystemStores.isEmpty()) {
			// Nothing could be parsed from the output.
			String error = MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_ERROR_PARSING_S_D_U_STORAGE_SHOW_OUTPUT, shellResult
					.getCommandExecuted().getUserFacingCommand(), shellResult.getAllOut());
			throw new SnapDriveUnixExecutionException(error);
		}
	}

    /**
     * Returns the management path configured for a data path. The whole list is fetched from
     * SnapDrive only on the first call, and a data path with no entry maps to itself.
     */
    private String getStorageSystemManagementPath(String dataPath) {
    	if (storageSystemManagementPaths == null) {
    		storageSystemManagementPaths = snapDriveUnixCli.listStorageSystemManagementPaths();
    	}
    	
    	String filerManagementPath = storageSystemManagementPaths.getManagementPath(dataPath);
    	if (filerManagementPath == null) {
    		// No management path configured; use the data path.
    		filerManagementPath = dataPath;
    	}
    	
    	return filerManagementPath;
    }

	/**
	 * Determines whether a host volume holds data or, for an AIX jfs2log logical volume, metadata.
	 * @return a {@link HostVolumeContent} instance indicating that the volume contains either data or metadata (usually
	 *         jfs2log data for AIX)
	 */
	private HostVolumeContent getHostVolumeContent(HostVolumeGroup hostVolumeGroup, String hostVolumeGroupType, String device) {
		// Only LVM_AIX groups are inspected, so lsvg never runs for other group types. A device
		// whose listed type is anything other than jfs2log counts as data.
		if ("LVM_AIX".equals(hostVolumeGroupType)) {
			AixLogicalVolumeListResult lsvgResult = findAixLogicalVolumeListResult(hostVolumeGroup);
			String type = lsvgResult.getTypeForDevice(device);
			if ("jfs2log".equals(type)) {
				return HostVolumeContent.METADATA;
			}
		}
		return HostVolumeContent.DATA;
	}

	/**
	 * Cached per volume group key, so lookups rely on HostVolumeGroup equality and hashing.
	 */
	private AixLogicalVolumeListResult findAixLogicalVolumeListResult(HostVolumeGroup hostVolumeGroup) {
		if (logicalVolumeListResults == null) {
			logicalVolumeListResults = new HashMap<>();
		}
		AixLogicalVolumeListResult result = logicalVolumeListResults.get(hostVolumeGroup);
		if (result == null) {
			result = listAixLogicalVolumes(hostVolumeGroup);
			logicalVolumeListResults.put(hostVolumeGroup, result);
		}
		return result;
	}

	/**
	 * Runs "lsvg -l <group name>" through a fresh shell executor and wraps the output. Being
	 * protected, it can be overridden to supply the listing another way.
	 */
	protected AixLogicalVolumeListResult listAixLogicalVolumes(HostVolumeGroup hostVolumeGroup) {
		ShellExecutor shellExecutor = ShellExecutorFactory.createShellExecutor();
		ShellCommand shellCommand = new ShellCommand("lsvg", "-l", hostVolumeGroup.getName());
		ShellResult shellResult = shellExecutor.execute(shellCommand);
		return new AixLogicalVolumeListResult(shellResult);
	}

	/**
	 * Linear search that compares each host volume's absolute path with the device string exactly.
	 * It returns the first match, or null when none matches.
	 */
	private Device findHostVolumeByDeviceName(Set<HostVolume> hostVolumeSet, String device) {
		for (HostVolume hostVolume : hostVolumeSet) {
			if (hostVolume.getFile().getAbsolutePath().equals(device)) {
				return hostVolume;
			}
		}
		return null;
	}

	public BaseDeviceSet getBaseDeviceSet() {
		return baseDeviceSet;
	}

	/**
	 * Matches by File.equals against each mounted file system's mount point and returns null when
	 * none matches.
	 */
	protected HostMountedFileSystem findHostMountedFileSystemByMountpoint(File mountpoint) {
		for (HostMountedFileSystem fileSystem : mountedFileSystems) {
			if (mountpoint.equals(fileSystem.getMountpoint())) {
				return fileSystem;
			}
		}
		return null;
	}

	/**
	 * Exact, case-sensitive name match over the parsed volume groups, or null when none matches.
	 */
	protected HostVolumeGroup findHostVolumeGroup(String volumeGroupName) {
		for (HostVolumeGroup volumeGroup : volumeGroups) {
			if (volumeGroupName.equals(volumeGroup.getName())) {
				return volumeGroup;
			}
		}
		return null;
	}

	protected SnapDriveOperableSet<HostMountedFileSystem> getMountedFileSystems() {
		return mountedFileSystems;
	}

	protected Set<FileSystemStore> getUnmountedFileSystemStores() {
		return unmountedFileSystemStores;
	}

	/*
	 * Asks the storage system for the actual path behind an NFS export path.
	 */
	private String resolveActualPath(String filer, String exportPath) {
		// Runs the NFS exportfs storage path request against the given storage system. Either
		// failure is wrapped with the same message, which logger.debug returns, and the original
		// exception as cause.
		try {
			ZAPIRunner zapiRunner = snapDriveUnixCli.getZapiRunnerFactory().createZAPIRunner(filer);
			NfsExportfsStoragePath nfsExportfsStoragePath = (NfsExportfsStoragePath) zapiRunner.run(new NfsExportfsStoragePath().withPathname(exportPath));
			return nfsExportfsStoragePath.getActualPathname();
		} catch (ZAPIExecuteException e) {
			throw new SnapDriveUnixExecutionException(logger.debug(MsgKey.SNAPDRIVE_CANNOT_RESOLVE_ACTUAL_PATH, exportPath, filer,
					e.getLocalizedMessage()), e);
		} catch (InvalidTargetException e) {
			throw new SnapDriveUnixExecutionException(logger.debug(MsgKey.SNAPDRIVE_CANNOT_RESOLVE_ACTUAL_PATH, exportPath, filer,
					e.getLocalizedMessage()), e);
		}
	}
}
