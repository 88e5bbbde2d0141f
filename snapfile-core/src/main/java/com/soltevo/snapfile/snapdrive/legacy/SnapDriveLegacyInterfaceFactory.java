/*
 * Picks the SnapDrive implementation for a platform: the command-line one when isUnix() is true,
 * otherwise the COM one, so every non-Unix system gets COM.
 */
package com.soltevo.snapfile.snapdrive.legacy;

import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveUnixCli;
import com.soltevo.snapfile.snapdrive.legacy.windows.SnapDriveWindowsCOM;

class SnapDriveLegacyInterfaceFactory {

    private SnapDriveLegacyInterfaceFactory() {
    }

    static SnapDriveLegacyInterface createInstance(OperatingSystem operatingSystem) {
        if (operatingSystem.isUnix()) {
            return new SnapDriveUnixCli();
        }
        else {
            return new SnapDriveWindowsCOM();
        }
    }
}
