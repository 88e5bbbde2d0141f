/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfBackupVersion", propOrder = {"backupVersion"})
public class ArrayOfBackupVersion {
    protected List<Integer> backupVersion;

    public List<Integer> getBackupVersion() {
        if (backupVersion == null) {
            backupVersion = new ArrayList<Integer>();
        }
        return backupVersion;
    }
}
