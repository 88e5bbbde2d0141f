/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatasetMemberInfo", propOrder = {"datasetAccessPoints"})
public class DatasetMemberInfo {
    protected ArrayOfSDStorageResource datasetAccessPoints;

    public ArrayOfSDStorageResource getDatasetAccessPoints() {
        return datasetAccessPoints;
    }

    public void setDatasetAccessPoints(ArrayOfSDStorageResource value) {
        this.datasetAccessPoints = value;
    }
}
