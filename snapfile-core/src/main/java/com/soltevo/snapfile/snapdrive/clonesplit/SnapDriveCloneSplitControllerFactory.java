/*
 * Returns the Unix clone-split controller when the operating system reports Unix, and otherwise
 * the Windows one, whose operations all throw.
 */
package com.soltevo.snapfile.snapdrive.clonesplit;

import com.soltevo.common.platform.OperatingSystem;

class SnapDriveCloneSplitControllerFactory {

	private SnapDriveCloneSplitControllerFactory() {}

	static SnapDriveCloneSplitController createInstance(OperatingSystem operatingSystem) {
		if (operatingSystem.isUnix()) {
			return new UnixSnapDriveCloneSplitController();
		}
		return new WindowsSnapDriveCloneSplitController();
	}
}
