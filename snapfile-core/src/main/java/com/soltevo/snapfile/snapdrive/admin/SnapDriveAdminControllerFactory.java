/*
 * Picks the admin controller for the host platform: a Unix controller when the operating system
 * reports Unix, and the Windows controller for every other platform.
 */
package com.soltevo.snapfile.snapdrive.admin;

import com.soltevo.common.platform.OperatingSystem;

/**
 * Factory class for the platform-specific admin controllers.
 */
class SnapDriveAdminControllerFactory {

	private SnapDriveAdminControllerFactory() {}

	static SnapDriveAdminController createInstance(OperatingSystem operatingSystem) {
		if (operatingSystem.isUnix()) {
			return new UnixSnapDriveAdminController();
		}
		return new WindowsSnapDriveAdminController();
	}
}
