/*
 * Declares every SnapDrive operation the rest of the code calls: snapshot creation, listing and
 * deletion; restores at file, file system, volume group and base device level; discovery;
 * connecting and disconnecting snapshot copies; deleting or disconnecting live storage; version
 * properties; and clone handling. SnapDriveLegacyInterfaceFactory supplies a command-line
 * implementation on Unix and a COM one elsewhere. No method declares a checked exception, so the
 * ProcessExecutionException that SnapDriveDiscoveryController catches around the discovery calls
 * must be unchecked. Restore and connect operations take a TakenSnapshotBucket identifying the
 * snapshot to act on.
 */
package com.soltevo.snapfile.snapdrive.legacy;

import com.soltevo.common.util.Version;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.FoundSnapshot;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveResult;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SnapDriveLegacyInterface {

    /**
     * The wildcard set lets one snapshot cover any kind of SnapDriveOperable, which
     * FileSpecTranslator can turn into per-item command options.
     */
    void createSnapshot(String snapshotName, SnapDriveOperableSet<?> hostFilesToInclude, boolean includeAndFlushMemory);
    void deleteSnapshotBucket(TakenSnapshotBucket snapshotBucket);
    Version getVersion();
    List<FoundSnapshot> listSnapshots(String snapshotName, SnapDriveOperableSet<?> snapDriveOperableSet);

    void restoreFiles(Set<HostMountedFileSystemFile> fileRestores, TakenSnapshotBucket snapshotBucket);
    void restoreFileSystems(Set<HostMountedFileSystem> snapshotHFSes, TakenSnapshotBucket snapshotBucket);
    void restoreVolumeGroups(Set<HostVolumeGroup> hostVolumeGroups,
        TakenSnapshotBucket snapshotBucket);
    void restoreBaseDevices(BaseDeviceSet baseDevices,
        TakenSnapshotBucket snapshotBucket);

    /**
     * These two lookups back SnapDriveDiscoveryController.discoverStorage and
     * discoverHostVolumeGroup, which add logging and exception translation around them.
     */
    HostMountedFileSystem showStorage(File mountpoint);
    HostVolumeGroup showHostVolumeGroup(String name);

    /**
     * Result splits the group's contents into mounted file systems and unmounted host volumes, as
     * held by HostVolumeGroupDiscoveryResult.
     */
    HostVolumeGroupDiscoveryResult discoverFileSystemsAndHostVolumesUpon(
        HostVolumeGroup hvgName);

    BaseDeviceSet listBaseDevices();

    void snapConnectFileSystems(
        String snapshotName,
        Map<HostMountedFileSystem, File> fileSystemMap,
        TakenSnapshotBucket snapshotBucket,
        SpaceReservation spaceReservation,
        boolean isClone,
        String cloneSpec);

    /**
     * Of the connect and disconnect methods, only this one returns a value: a map from BaseDevice
     * to BaseDevice, taking as input each base device paired with a LUN.
     */
    Map<BaseDevice, BaseDevice> snapConnectBaseDevices(
        Map<BaseDevice, LUN> baseDevices,
        TakenSnapshotBucket snapshotBucket,
        SpaceReservation spaceReservationOption,
        String cloneSpec);

    void snapDisconnectFileSystems(Set<HostMountedFileSystem> hostMountedFileSystems);

    void snapDisconnectBaseDevices(Set<BaseDevice> borkenBaseDevices);

    void snapDisconnectVolumeGroups(Set<HostVolumeGroup> hostVolumeGroupNames, boolean volumesPreviouslyStored);

    /*
     * The following group of operations act on storage instead of on a
     * snapshot bucket.
     */
    void storageDisconnectFileSystems(Set<HostMountedFileSystem> hostMountedFileSystems);

    void storageDeleteFileSystems(Set<HostMountedFileSystem> fileSystemsToDelete);

    void storageDeleteBaseDevices(Set<BaseDevice> baseDevicesToDelete);

    void storageDeleteVolumeGroups(Set<HostVolumeGroup> hostVolumeGroupNames,
        boolean disconnectOnly);

    /**
     * Each of the three version property getters returns a String; getVersion separately returns a
     * parsed Version.
     */
    String getVersionRegexProperty();

    String getVersionMinimumRequiredProperty();

    String getVersionRejectProperty();

    void cloneSplitDestroyFileSystem(Set<HostMountedFileSystem> snapshotHFSes);

    void cloneSplitDestroyBaseDevice(Set<BaseDevice> baseDevices);

    void cloneSplitDestroyHostVolume(Set<HostVolumeGroup> hostVolumeGroups);

    /**
     * The clone-type queries return the raw SnapDriveResult, the same type
     * ConfigListManagementPathResult reads its shell output from, leaving interpretation to the
     * caller.
     */
    SnapDriveResult findCloneTypeForFileSystems(Set<HostMountedFileSystem> snapshotHFSes);

    SnapDriveResult findCloneTypeForBaseDevices(Set<BaseDevice> baseDevices);

    SnapDriveResult findCloneTypeForHostVolumeGroups(Set<HostVolumeGroup> hostVolumeGroups);
}
