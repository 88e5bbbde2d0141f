/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSnapshotRestoreParam", propOrder = {"snapshotRestoreParam"})
public class ArrayOfSnapshotRestoreParam {
    protected List<SnapshotRestoreParam> snapshotRestoreParam;

    public List<SnapshotRestoreParam> getSnapshotRestoreParam() {
        if (snapshotRestoreParam == null) {
            snapshotRestoreParam = new ArrayList<SnapshotRestoreParam>();
        }
        return snapshotRestoreParam;
    }
}
