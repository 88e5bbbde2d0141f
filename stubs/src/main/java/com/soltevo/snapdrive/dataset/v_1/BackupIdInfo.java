/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BackupIdInfo", propOrder = {"backupId", "nodeName", "local"})
public class BackupIdInfo {
    protected Integer backupId;
    protected String nodeName;
    protected boolean local;

    public Integer getBackupId() {
        return backupId;
    }

    public void setBackupId(Integer value) {
        this.backupId = value;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String value) {
        this.nodeName = value;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean value) {
        this.local = value;
    }
}
