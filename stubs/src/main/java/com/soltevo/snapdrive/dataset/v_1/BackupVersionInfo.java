/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackupVersionInfo", propOrder = {"backupIds"})
public class BackupVersionInfo {
    protected ArrayOfBackupIdInfo backupIds;

    public ArrayOfBackupIdInfo getBackupIds() {
        return backupIds;
    }

    public void setBackupIds(ArrayOfBackupIdInfo value) {
        this.backupIds = value;
    }
}
