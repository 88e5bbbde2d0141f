/*
 * Holds the two sets produced by discovering within one host volume group, mounted file systems
 * and unmounted host volumes, behind final fields with getters only.
 */
package com.soltevo.snapfile.snapdrive.legacy;

import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

public class HostVolumeGroupDiscoveryResult {

    private final SnapDriveOperableSet<HostMountedFileSystem> mountedFileSystems;
    private final SnapDriveOperableSet<HostVolume> unmountedHostVolumes;

    /**
     * The sets are stored as passed, not copied, so later changes to them show through the
     * getters.
     */
    public HostVolumeGroupDiscoveryResult(
        SnapDriveOperableSet<HostMountedFileSystem> mountedFileSystems,
        SnapDriveOperableSet<HostVolume> unmountedHostVolumes) {
        this.mountedFileSystems = mountedFileSystems;
        this.unmountedHostVolumes = unmountedHostVolumes;
    }

    public SnapDriveOperableSet<HostMountedFileSystem> getMountedFileSystems() {
        return mountedFileSystems;
    }

    public SnapDriveOperableSet<HostVolume> getUnmountedHostVolumes() {
        return unmountedHostVolumes;
    }
}
