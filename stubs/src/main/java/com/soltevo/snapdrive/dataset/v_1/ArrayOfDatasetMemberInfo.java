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
@XmlType(name = "ArrayOfDatasetMemberInfo", propOrder = {"datasetMemberInfo"})
public class ArrayOfDatasetMemberInfo {
    protected List<DatasetMemberInfo> datasetMemberInfo;

    public List<DatasetMemberInfo> getDatasetMemberInfo() {
        if (datasetMemberInfo == null) {
            datasetMemberInfo = new ArrayList<DatasetMemberInfo>();
        }
        return datasetMemberInfo;
    }
}
