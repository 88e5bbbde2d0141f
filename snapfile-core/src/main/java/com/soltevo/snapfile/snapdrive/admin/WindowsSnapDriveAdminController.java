/*
 * On Windows hosts, hands an AutoSupport message to the SnapDrive COM interface, addressed by the
 * mount point of the first host-mounted file system found diskward from the operable, and reports
 * the first storage system found the same way.
 */
package com.soltevo.snapfile.snapdrive.admin;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.snapdrive.legacy.windows.SnapDriveWindowsCOM;

class WindowsSnapDriveAdminController extends SnapDriveAdminController {
	private static final NALogger logger = NALogger.getLogger();

	@Override
	public String logAutoSupport(AutosupportMessage autosupportMessage, SnapDriveOperable snapDriveOperable) {
		// storage system name required for result
		String storageSystemName = ModelUtils.firstDiskwardStorageComponentOfType(StorageSystem.class,
				snapDriveOperable).getName();
		logger.debug(MsgKey.ADMIN_INITIATING_LOG_ASUP, storageSystemName, autosupportMessage.getEventSource(),
				autosupportMessage.getAppVersion(), autosupportMessage.getCategory(),
				autosupportMessage.getEventID(), autosupportMessage.getEventDesc(), autosupportMessage.getLogLevel(),
				autosupportMessage.isMessageGenerated());
		// Unlike the Unix path, the storage system name is only logged and returned; the send
		// itself is keyed by mount point.
		HostMountedFileSystem hostMountedFileSystem = ModelUtils.firstDiskwardStorageComponentOfType(
				HostMountedFileSystem.class, snapDriveOperable);
		getSnapDriveWindowsCOM().sendAutoSupport(hostMountedFileSystem.getMountpoint(), autosupportMessage);
		return storageSystemName;
	}

	/**
	 * Throws ClassCastException if the injected legacy interface is not a SnapDriveWindowsCOM.
	 */
	SnapDriveWindowsCOM getSnapDriveWindowsCOM() {
		return (SnapDriveWindowsCOM) getSnapDriveLegacyInterface();
	}
}
