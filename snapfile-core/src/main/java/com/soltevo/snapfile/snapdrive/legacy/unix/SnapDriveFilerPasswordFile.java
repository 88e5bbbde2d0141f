/*
 * Reads per-storage-system credentials from the ".pwfile" password file through
 * SnapDrivePasswordFile. Lookups match names with Utils.hostEquals instead of exact map keys, and
 * the StorageSystem overloads simply delegate by name. A system without an entry raises
 * SnapDriveException naming it.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.snapdrive.SnapDriveException;

import java.util.Map;

public class SnapDriveFilerPasswordFile extends SnapDrivePasswordFile {

    private static final NALogger logger = NALogger.getLogger();

    @Override
    String getFileName() {
        return ".pwfile";
    }

    public String getUsernameForStorageSystem(StorageSystem storageSystem) {
        return getUsernameForStorageSystem(storageSystem.getName());
    }

    public String getUsernameForStorageSystem(String storageSystemName) {
        PasswordFileEntry storageSystemInfo = getPasswordFileEntry(storageSystemName);
        if (storageSystemInfo == null) {
            throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_MISSING_FILER_INFO, storageSystemName));
        } else {
            // Only the user name is logged, never the password.
            logger.internal("Using username %s for storageSystem %s", storageSystemInfo.getUserName(), storageSystemName);
            return storageSystemInfo.getUserName();
        }
    }

    public String getPasswordForStorageSystem(StorageSystem storageSystem) {
        return getPasswordForStorageSystem(storageSystem.getName());
    }

    public String getPasswordForStorageSystem(String storageSystemName) {
        PasswordFileEntry storageSystemInfo = getPasswordFileEntry(storageSystemName);
        if (storageSystemInfo == null) {
            throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_MISSING_FILER_INFO, storageSystemName));
        } else {
            return storageSystemInfo.getPassword();
        }
    }

    @Override
    PasswordFileEntry getPasswordFileEntry(String resource) {
        PasswordFileEntry storageSystemInfo = null;
        for (Map.Entry<String,PasswordFileEntry> entry : passwordFileEntries.entrySet()) {
            String sdStorageSystemName = entry.getKey();
            if (Utils.hostEquals(sdStorageSystemName, resource)) {
                storageSystemInfo = entry.getValue();
                break;
            }
        }
        return storageSystemInfo;
    }

    /**
     * Counts every entry in the file.
     */
    public int getStorageSystemCount() {
        return passwordFileEntries.size();
    }
}
