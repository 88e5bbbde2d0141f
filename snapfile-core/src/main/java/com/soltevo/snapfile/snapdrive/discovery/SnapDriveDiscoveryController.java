/*
 * Wraps the injected SnapDriveLegacyInterface discovery calls with begin and end info logging.
 * Each wrapper turns a ProcessExecutionException into a SnapDriveException whose message is the
 * string returned by the debug log call, keeping the original as cause. The base device listing
 * can also be memoized in a DiscoverySession under a fixed key, so repeated callers within one
 * session share one listing instead of re-running it.
 */
package com.soltevo.snapfile.snapdrive.discovery;

import com.soltevo.common.execution.ProcessExecutionException;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.snapdrive.legacy.HostVolumeGroupDiscoveryResult;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SnapDriveDiscoveryController {

    private static final NALogger logger = NALogger.getLogger();
    /**
     * Key under which the session-aware discoverAllBaseDevices stores its result; anything else
     * reading that cache entry must use the same string.
     */
    public static final String BASE_DEVICE_DISCOVERY_KEY = "allBaseDevices";
    @Autowired
    private SnapDriveLegacyInterface snapDriveLegacyInterface;

    public HostMountedFileSystem discoverStorage(File mountpoint) {
        try {
            logger.info(MsgKey.SNAPDRIVE_STORAGE_SHOW_BEGIN, mountpoint);
            HostMountedFileSystem result = snapDriveLegacyInterface.showStorage(mountpoint);
            logger.info(MsgKey.SNAPDRIVE_STORAGE_SHOW_END, mountpoint);
            return result;
        }
        catch (ProcessExecutionException e) {
            // Only ProcessExecutionException is translated here; any other runtime exception from
            // the interface passes through unchanged and without the end log line.
            throw new SnapDriveException(logger.debug(MsgKey.SNAPDRIVE_STORAGE_SHOW_ERROR, e, mountpoint, e.getLocalizedMessage()), e);
        }
    }

    public HostVolumeGroup discoverHostVolumeGroup(String volumeGroupName) {
        try {
            // The storage-show message keys are reused for volume groups, with the group name in
            // place of a mountpoint.
            logger.info(MsgKey.SNAPDRIVE_STORAGE_SHOW_BEGIN, volumeGroupName);
            HostVolumeGroup result = snapDriveLegacyInterface.showHostVolumeGroup(volumeGroupName);
            logger.info(MsgKey.SNAPDRIVE_STORAGE_SHOW_END, volumeGroupName);
            return result;
        }
        catch (ProcessExecutionException e) {
            throw new SnapDriveException(logger.debug(MsgKey.SNAPDRIVE_STORAGE_SHOW_ERROR, e, volumeGroupName, e.getLocalizedMessage()), e);
        }
    }

    public BaseDeviceSet discoverAllBaseDevices() {
        try {
            logger.info(MsgKey.SNAPDRIVE_LIST_DEVICES_BEGIN);
            BaseDeviceSet baseDeviceSet = snapDriveLegacyInterface.listBaseDevices();
            logger.info(MsgKey.SNAPDRIVE_LIST_DEVICES_END);
            return baseDeviceSet;
        }
        catch (ProcessExecutionException e) {
            throw new SnapDriveException(logger.debug(MsgKey.SNAPDRIVE_LIST_DEVICES_ERROR, e, e.getLocalizedMessage()), e);
        }
    }

    public BaseDeviceSet discoverAllBaseDevices(DiscoverySession discoverySession) {
        // The cast assumes whatever sits under this key is a BaseDeviceSet; a null from the
        // session means nothing was cached yet, so discovery runs once and its result is stored
        // for later callers.
        BaseDeviceSet baseDevices = (BaseDeviceSet) discoverySession.getCachedValue(BASE_DEVICE_DISCOVERY_KEY);
        if (baseDevices == null) {
            baseDevices = discoverAllBaseDevices();
            discoverySession.putCachedValue(BASE_DEVICE_DISCOVERY_KEY, baseDevices);
        }
        return baseDevices;
    }

    public HostVolumeGroupDiscoveryResult discoverFileSystemsAndHostVolumesUpon(HostVolumeGroup hostVolumeGroup) {
        try {
            logger.info(MsgKey.SNAPDRIVE_DISCOVER_FILE_SYSTEMS_UPON_HOST_VOLUME_GROUP_BEGIN, hostVolumeGroup);
            HostVolumeGroupDiscoveryResult result = snapDriveLegacyInterface.discoverFileSystemsAndHostVolumesUpon(hostVolumeGroup);
            logger.info(MsgKey.SNAPDRIVE_DISCOVER_FILE_SYSTEMS_UPON_HOST_VOLUME_GROUP_END, hostVolumeGroup);
            return result;
        } catch ( ProcessExecutionException e ) {
            // The error message uses hostVolumeGroup.getName(), while the begin and end log lines
            // pass the whole object.
            throw new SnapDriveException(
                logger.debug(MsgKey.SNAPDRIVE_DISCOVER_FILE_SYSTEMS_UPON_HOST_VOLUME_GROUP_ERROR,
                    e,
                    hostVolumeGroup.getName(),
                    e.getLocalizedMessage()), e);
        }
    }
}
