/*
 * Reads the ".sdupw" password file through SnapDrivePasswordFile. The entry under resource
 * "SDU_DAEMON" holds the daemon password, and any other entry is treated as a DFM host with its
 * own credentials.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.snapdrive.SnapDriveException;

public class SnapDriveDaemonPasswordFile extends SnapDrivePasswordFile {

    private static final String SDU_DAEMON_RESOURCE = "SDU_DAEMON";

    @Override
    String getFileName() {
        return ".sdupw";
    }

    public String getSnapDriveDaemonPassword() {
        PasswordFileEntry passwordFileEntry = getPasswordFileEntry(SDU_DAEMON_RESOURCE);
        if (passwordFileEntry == null) {
            // A missing daemon entry is fatal, unlike the DFM lookups below.
            throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_MISSING_DAEMON_PASSWORD));
        } else {
            return passwordFileEntry.getPassword();
        }
    }

    public String getDefaultDfmHostName() {
        // Returns the first non-daemon resource in the map's iteration order, or null when the
        // file holds only the daemon entry or none.
        for (PasswordFileEntry passwordFileEntry : passwordFileEntries.values()) {
            if (!SDU_DAEMON_RESOURCE.equals(passwordFileEntry.getResource())) {
                return passwordFileEntry.getResource();
            }
        }
        return null;
    }

    public String getUsernameForDfm(String dfmHostName) {
        PasswordFileEntry storageSystemInfo = getPasswordFileEntry(dfmHostName);
        // An unknown host yields null here rather than an exception.
        return storageSystemInfo == null ? null : storageSystemInfo.getUserName();
    }

    public String getPasswordForDfm(String dfmHostName) {
        PasswordFileEntry storageSystemInfo = getPasswordFileEntry(dfmHostName);
        return storageSystemInfo == null ? null : storageSystemInfo.getPassword();
    }
}
