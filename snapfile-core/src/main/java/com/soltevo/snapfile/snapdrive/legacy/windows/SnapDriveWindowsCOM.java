/*
 * Bridges the legacy storage interface to a native Windows adapter: each supported operation turns
 * model objects into path and name strings, calls one native method, and treats a nonzero return
 * as failure. Before each native call the operation replaces the shared errors list.
 * getErrorsAsString then folds whatever messages arrived into the thrown
 * SnapDriveWindowsExecutionException. Disk, snapshot and version queries also reset diskListInfo,
 * snapListInfo or versionInfo first. After the call they read the string maps held there into LUN,
 * BaseDevice, Partition or FoundSnapshot objects. Operations with no native counterpart throw
 * UnsupportedOperationException.
 */
package com.soltevo.snapfile.snapdrive.legacy.windows;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Version;
import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.FoundSnapshot;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.HostSideFileSystem;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.legacy.HostVolumeGroupDiscoveryResult;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveResult;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;

public class SnapDriveWindowsCOM implements SnapDriveLegacyInterface {
	private static NALogger logger = NALogger.getLogger(SnapDriveWindowsCOM.class);
	/**
	 * Messages gathered during the current native call; operations replace the list just before
	 * calling, so a failure message carries only that call's text.
	 */
	protected ArrayList<String> errors = new ArrayList<String>();
	/**
	 * Rows from a disk listing, one map per disk keyed by field names such as "DiskID" and "Filer
	 * Path"; listBaseDevices and showStorage reset it before each native listing.
	 */
	protected ArrayList<HashMap<String, String>> diskListInfo;
	/**
	 * Rows from a snapshot listing for one mount point, read only for their "Snap Name" entry;
	 * listSnapshots resets it per mount point.
	 */
	protected ArrayList<HashMap<String, String>> snapListInfo;
	/**
	 * Version fields from the last getVersion call, of which only "Build" is read.
	 */
	protected HashMap<String, String> versionInfo;
	
	static {
	 logger.internal("java library path: " + System.getProperty("java.library.path"));
	 // Loads the adapter behind every native method; if it cannot be loaded, class initialisation
	 // fails and no instance can be made.
	 System.loadLibrary("SDWCOMJavaAdapter");
	}

	public native int nativeCreateSnapshot(String[] mountPoints, String snapName);
	public native int nativeRestoreSnapshot(String identifier, String snapName);
	public native int nativeDeleteSnapshot(String mountPoint, String snapName);
	public native int nativeConnectSnapshot(String originatingHost, String identifier, String snapName, String mountPoint);
	public native int nativeDisconnectSnapshot(String identifier);
	public native int nativeListSnapshots(String mountPoint);
	public native int nativeListDisks();
	public native int nativeGetSnapdriveVersion();
	public native int nativeExecuteEMSAutoSupport(String mountPoint,long eventId,String eventSource, String appVersion, String category, String eventDesc, int logLevel, boolean messageGenerated);


	// Called back from the native adapter to collect error output
	public void addErrorMessage(String msg) {
	  // Trims surrounding whitespace before storing; a null message throws NullPointerException at
	  // msg.length().
	  StringBuffer sb = new StringBuffer(msg.length());	
	  sb.append(msg.trim());
	  logger.internal("Adding COM error ::= '" + sb.toString() + "'");
	  errors.add(sb.toString());		
	}

	/**
	 * Joins the messages with no separator and drops one trailing period, so ["Disk busy.", "Retry
	 * later."] becomes "Disk busy.Retry later"; an empty list gives an empty string.
	 */
	protected String getErrorsAsString() {
		StringBuilder sb = new StringBuilder();
		for (String s : errors) {
			sb.append(s);
		}
		String s = sb.toString();
		if (s.endsWith(".")) {
			return s.substring(0, s.length() - 1);
		}
		return s;
	}

	// Implementations
	
	@Override
	public void snapConnectFileSystems(String originatingHost, Map<HostMountedFileSystem, File> mountpointMap, TakenSnapshotBucket snapshotBucket, SpaceReservation spaceReservation, boolean isPersistent, String volumePrefix) {
		// Connects each entry on its own in map iteration order; a failure stops the loop and
		// leaves earlier connections in place, and only the host, the mount pair and the bucket
		// reach the native call.
		for (Map.Entry<HostMountedFileSystem, File> mountpointPair : mountpointMap.entrySet()) {
			snapConnectFileSystem(originatingHost, mountpointPair.getKey(), mountpointPair.getValue(), snapshotBucket);
		}		
	}

	private static boolean isDriveLetter(final File file) {
		// Matches a whole path of one letter, a colon and an optional backslash, so "E:\" counts
		// as a drive letter while "E:\mnt\data" does not.
		return file.getAbsolutePath().matches("[A-Za-z]{1}:\\\\?");
	}

	private void snapConnectFileSystem(String originatingHost, HostMountedFileSystem originalMountPoint, File newMountPoint, TakenSnapshotBucket snapshotBucket) {

		// Uses the first snapshot the bucket reports for the original file system; an empty set
		// makes next() throw NoSuchElementException.
		final Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(originalMountPoint);
		Snapshot snapshot = snapshots.iterator().next();
		String snapName = snapshot.getName();

		// A directory mount point must exist before the native connect, so a missing one is
		// created with its parents; drive letters are left alone.
		if (!isDriveLetter(newMountPoint)) {
			if (!newMountPoint.exists()) {
				logger.internal("Creating non-existant volume mountpoint: " + newMountPoint);
				if (!newMountPoint.mkdirs()) {
					final String error = MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_CANNOT_CREATE_MOUNTPOINT_DIRECTORY, newMountPoint);
					throw new SnapDriveWindowsExecutionException(error);
				}
			}
		}
		
		// Cleared after the directory check, so the native connect below starts from an empty
		// error list.
		errors = new ArrayList<String>();
		String originatingHostForSDW;
		// The native call gets the host's IP address when it resolves; otherwise the name is cut
		// at its first dot, e.g. "db1.example.com" becomes "db1", while a name with no dot or a
		// leading dot is passed whole.
		try {
			originatingHostForSDW = InetAddress.getByName(originatingHost).getHostAddress();
		} catch (UnknownHostException e) {
			originatingHostForSDW = originatingHost.indexOf('.') > 0 ? originatingHost.substring(0, originatingHost.indexOf('.')) :  originatingHost;
			logger.internal("Unable to resolve IP address for originating host %s. Falling back to unqualified host name %s.", originatingHost, originatingHostForSDW);
		}
		// The source is named by its absolute identifier and the target by its absolute path.
		if (nativeConnectSnapshot(originatingHostForSDW, originalMountPoint.getAbsoluteIdentifier(), snapName, newMountPoint.getAbsolutePath()) != 0) {
			throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, String.format("snap mount %s -> %s", originalMountPoint.getAbsoluteIdentifier(), newMountPoint.getAbsolutePath()), getErrorsAsString()));
		}
	}

	@Override
	public void createSnapshot(String snapname, SnapDriveOperableSet<?> snapDriveOperables, boolean isRelated) {
		errors = new ArrayList<String>();
		
		int i =0;
		// Every operable must be a HostMountedFileSystem, or the cast throws ClassCastException;
		// all mount points go into a single native call.
		String[] mountPointsAsArray = new String[snapDriveOperables.size()];
		for(SnapDriveOperable snapDriveOperable: snapDriveOperables) {
			HostMountedFileSystem hostMountedFileSystem = (HostMountedFileSystem) snapDriveOperable;
			mountPointsAsArray[i++] = hostMountedFileSystem.getMountpoint().getAbsolutePath();
		}
		
		
		if (nativeCreateSnapshot(mountPointsAsArray, snapname) != 0) {
			throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "snap create " + Arrays.toString(mountPointsAsArray), getErrorsAsString()));
		}	
	}

	@Override
	public void deleteSnapshotBucket(TakenSnapshotBucket snapshotBucket) {
		SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables = snapshotBucket.getSnapDriveOperables();
		// Issues one native delete per volume, using the mount point of the first file system in
		// that volume's subset and the snapshot CollectionUtils.getSingleMember picks from those
		// the bucket reports for it.
		for(Volume volume: VolumeCollectorVisitor.volumesFor(snapDriveOperables))
		{
			SnapDriveOperableSet<SnapDriveOperable> snapDriveOperablesSubsetForVolume = snapDriveOperables.subsetForVolume(volume);
			HostMountedFileSystem hostMountedFileSystem = (HostMountedFileSystem)snapDriveOperablesSubsetForVolume.iterator().next();
			Snapshot snapshot = CollectionUtils.getSingleMember(snapshotBucket.findSnapshotsFor(hostMountedFileSystem));
			deleteSnapshot(hostMountedFileSystem, snapshot);
		}		
	}

	private void deleteSnapshot(HostMountedFileSystem hostMountedFileSystem, Snapshot snapshot) {
		errors = new ArrayList<String>();
		if (nativeDeleteSnapshot(hostMountedFileSystem.getMountpoint().getAbsolutePath(), snapshot.getName()) != 0) {
			// The native call gets the snapshot name, while the error text shows its absolute
			// path.
			throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "snap delete " + snapshot.getAbsolutePath(), getErrorsAsString()));
		}
	}
	
	
	@Override
	public void snapDisconnectVolumeGroups(Set<HostVolumeGroup> volumeGroups, boolean forceDisconnect) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void snapDisconnectFileSystems(Set<HostMountedFileSystem> hostMountedFileSystems) {
		// Each file system gets its own error list and try block; a missing mount point is logged
		// as a warning and the loop moves on, while any other failure is rethrown and stops the
		// remaining disconnects.
		for (HostMountedFileSystem hostMountedFileSystem : hostMountedFileSystems) {
			try {
				errors = new ArrayList<String>();
				if (nativeDisconnectSnapshot(hostMountedFileSystem.getAbsoluteIdentifier()) != 0) {
					throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "snap unmount " + hostMountedFileSystem, getErrorsAsString()));
				}
			} catch (SnapDriveWindowsExecutionException e) {
				if (e.isMountpointNotFoundError()) {
					logger.warn(MsgKey.SNAPDRIVE_WINDOWS_MOUNT_POINT_NOT_FOUND, hostMountedFileSystem.getAbsoluteIdentifier());
				} else {
					throw e;
				}
			}
		}
	}

	@Override
	public void storageDisconnectFileSystems(Set<HostMountedFileSystem> mountpoints) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storageDeleteFileSystems(Set<HostMountedFileSystem> mountpoints) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storageDeleteBaseDevices(Set<BaseDevice> baseDevices) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void storageDeleteVolumeGroups(Set<HostVolumeGroup> volumeGroups, boolean forceDelete) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Version getVersion() {
		errors = new ArrayList<String>();
		// The native call's results are read from this map; a missing "Build" entry passes null to
		// Version.
		versionInfo = new HashMap<String,String>();
		if (nativeGetSnapdriveVersion() != 0) {
			throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "sysconfig list", getErrorsAsString()));
		}
		
		logger.internal("SDW Version:" + versionInfo);
		return new Version(versionInfo.get("Build"));
		
	}

	@Override
	public BaseDeviceSet listBaseDevices() {
		errors = new ArrayList<String>();
		diskListInfo = new ArrayList<HashMap<String,String>>();
		if (nativeListDisks() != 0) {
			final String error = MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "disk list", getErrorsAsString());
			throw new SnapDriveWindowsExecutionException(error);
		}
		
		final BaseDeviceSet baseDeviceSet = new BaseDeviceSet();
		// Each row becomes one BaseDevice; "Backed by Snapshot" is true only for "true" in any
		// letter case, and a missing or non-numeric DiskID throws NumberFormatException.
		for (HashMap<String,String> map: diskListInfo)
		{
			String filer = map.get("Filer Name");
			String lunPath = map.get("Filer Path");
			// Read only for logging here; matching by mount point happens in showStorage.
			String mountPoints = map.get("Mount Points");
			Boolean clone = Boolean.valueOf(map.get("Backed by Snapshot"));
			Integer diskID = Integer.valueOf(map.get("DiskID"));
			logger.internal("filer name[%s]",filer);
			logger.internal("lunPath[%s]",lunPath);
			logger.internal("mountPoints[%s]",mountPoints);
			logger.internal("backedBySnapshot[%s]", clone);
			logger.internal("diskID[%s]",diskID);

			StorageSystem storageSystem = new StorageSystem(filer);
			LUN lun = new LUN(storageSystem,lunPath, CloneState.valueOf(clone));
			// DiskID 3 yields the device path \\.\PhysicalDrive3.
			BaseDevice baseDevice= new BaseDevice(new File ("\\\\.\\PhysicalDrive"+diskID),lun);
			baseDeviceSet.add(baseDevice);
		}
		return baseDeviceSet;
	}

	@Override
	public List<FoundSnapshot> listSnapshots(String longSnapname, SnapDriveOperableSet<?> snapDriveOperables) {
		final List<FoundSnapshot> result = new LinkedList<FoundSnapshot>();
		
		// Runs one native listing per operable, each of which must be a HostMountedFileSystem on
		// one volume; a snapshot name found on two mount points yields two entries.
		for(SnapDriveOperable snapDriveOperable: snapDriveOperables)
		{
			HostMountedFileSystem hostMountedFileSystem = (HostMountedFileSystem) snapDriveOperable;
			final File mountpoint = hostMountedFileSystem.getMountpoint();
			final Volume volume = CollectionUtils.getSingleMember(VolumeCollectorVisitor.volumesFor(hostMountedFileSystem));
			
			errors = new ArrayList<String>();
			snapListInfo = new ArrayList<HashMap<String, String>>();
			if (nativeListSnapshots(mountpoint.getAbsolutePath()) != 0) {
				throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "snap list " + mountpoint.getAbsolutePath(), getErrorsAsString()));
			}
			
			for (HashMap<String,String> map: snapListInfo)
			{
				String name = map.get("Snap Name");
				
				// Each found snapshot is tied to the volume and mount point it was listed for,
				// with an empty set as the last argument.
				result.add(new FoundSnapshot(name, volume, Collections.singleton(mountpoint), new HashSet<>()));
			}
		}
		return result;
	}

	@Override
	public void restoreFileSystems(Set<HostMountedFileSystem> hostMountedFileSystems, TakenSnapshotBucket snapshotBucket) {
		final Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(hostMountedFileSystems);
		// All given file systems must map to one snapshot, else Assert throws
		// IllegalArgumentException before any restore starts.
		Assert.isTrue(snapshots.size() == 1, "SDW supported filesystems cannot span snapshots");
		final Snapshot snapshot = snapshots.iterator().next();
		
		// Reset once for the whole loop; restores run in set order and the first failure stops the
		// rest, leaving earlier ones restored.
		errors = new ArrayList<String>();
		for (HostMountedFileSystem hostMountedFileSystem : hostMountedFileSystems) {
			if (nativeRestoreSnapshot(hostMountedFileSystem.getAbsoluteIdentifier(), snapshot.getName()) != 0) {
				throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "snap restore " + hostMountedFileSystem, getErrorsAsString()));
			}
		}
	}

	@Override
	public HostMountedFileSystem showStorage(File mountpoint) {
		errors = new ArrayList<String>();
		diskListInfo = new ArrayList<HashMap<String, String>>();
		if (nativeListDisks() != 0) {
			throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "disk list", getErrorsAsString()));
		}
		
	
		// Returns the first row whose mount point equals the requested File; DiskID is parsed
		// before the match test, so a bad DiskID on an earlier row throws even when that row is
		// not the one sought.
		for (HashMap<String,String> map: diskListInfo)
		{
			String filer = map.get("Filer Name");
			String lunPath = map.get("Filer Path");
			String foundMountPoint = map.get("Mount Points");
			Boolean clone = Boolean.valueOf(map.get("Backed by Snapshot"));
			Integer diskID = Integer.valueOf(map.get("DiskID"));
			String volumeName = map.get("Volume Name");
			// The partition is recorded as number 1, with the row's volume name as its device
			// file.
			int partitionNumber = 1;
		
			if (mountpoint.equals (new File(foundMountPoint)))
			{
				StorageSystem storageSystem = new StorageSystem(filer);
				LUN lun = new LUN(storageSystem,lunPath, CloneState.valueOf(clone));
				BaseDevice baseDevice= new BaseDevice(new File ("\\\\.\\PhysicalDrive"+diskID),lun);
				Partition partition = new Partition(new File(volumeName), baseDevice, partitionNumber, null);
				HostSideFileSystem fileSystem = new HostSideFileSystem(mountpoint, partition);
				return (HostMountedFileSystem)fileSystem;
			}
		}
		// No row matched, so callers get null rather than an exception.
		return null;
	}	
	

	public void sendAutoSupport(File mountpoint, AutosupportMessage autosupportMessage) {
		// Passes the message fields straight to the native call, with the log level cast to int.
		if (nativeExecuteEMSAutoSupport(mountpoint.getAbsolutePath(),autosupportMessage.getEventID(),autosupportMessage.getEventSource(),autosupportMessage.getAppVersion(),autosupportMessage.getCategory(),autosupportMessage.getEventDesc(),(int) autosupportMessage.getLogLevel(),autosupportMessage.isMessageGenerated())!= 0) {
			throw new SnapDriveWindowsExecutionException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, "send autosupport", getErrorsAsString()));
		}		
	}
	
	
	@Override
	public String getVersionRegexProperty() {
		// Returns the name of a configuration property, not its value; these three getters name
		// the version regex, minimum and reject settings for this adapter.
		return "sdw.supported.versions.regex";
	}

	@Override
	public String getVersionMinimumRequiredProperty() {
		return "sdw.supported.versions.minimumRequired";
	}

	@Override
	public String getVersionRejectProperty() {
		return "sdw.supported.versions.reject";
	}

	// Not supported
	
	@Override
	public HostVolumeGroup showHostVolumeGroup(String volumeGroupName) {
		throw new UnsupportedOperationException();
	}




	@Override
	public void restoreFiles(Set<HostMountedFileSystemFile> canonicalFiles, TakenSnapshotBucket snapshotBucket) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void restoreVolumeGroups(Set<HostVolumeGroup> volumeGroups, TakenSnapshotBucket snapshotBucket) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void restoreBaseDevices(BaseDeviceSet baseDevices, TakenSnapshotBucket snapshotBucket) {
		throw new UnsupportedOperationException();
	}

	@Override
	public HostVolumeGroupDiscoveryResult discoverFileSystemsAndHostVolumesUpon(HostVolumeGroup hostVolumeGroup) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<BaseDevice, BaseDevice> snapConnectBaseDevices(Map<BaseDevice, LUN> baseDeviceMap, TakenSnapshotBucket snapshotBucket, SpaceReservation spaceReservation, String volumePrefix) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void snapDisconnectBaseDevices(Set<BaseDevice> baseDevices) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cloneSplitDestroyFileSystem(Set<HostMountedFileSystem> fileSpecs) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void cloneSplitDestroyBaseDevice(Set<BaseDevice> baseDevices) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cloneSplitDestroyHostVolume(Set<HostVolumeGroup> volumeGroups) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SnapDriveResult findCloneTypeForBaseDevices(Set<BaseDevice> baseDevices) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public SnapDriveResult findCloneTypeForFileSystems(Set<HostMountedFileSystem> fileSpecs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SnapDriveResult findCloneTypeForHostVolumeGroups(Set<HostVolumeGroup> volumeGroups) {
		throw new UnsupportedOperationException();
	}

}
