/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSnapshotLocator", propOrder = {"snapshotLocator"})
public class ArrayOfSnapshotLocator {
    protected List<SnapshotLocator> snapshotLocator;

    public List<SnapshotLocator> getSnapshotLocator() {
        if (snapshotLocator == null) {
            snapshotLocator = new ArrayList<SnapshotLocator>();
        }
        return snapshotLocator;
    }
}
