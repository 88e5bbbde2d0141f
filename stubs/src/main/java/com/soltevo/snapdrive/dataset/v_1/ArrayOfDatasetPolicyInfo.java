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
@XmlType(name = "ArrayOfDatasetPolicyInfo", propOrder = {"datasetPolicyInfo"})
public class ArrayOfDatasetPolicyInfo {
    protected List<DatasetPolicyInfo> datasetPolicyInfo;

    public List<DatasetPolicyInfo> getDatasetPolicyInfo() {
        if (datasetPolicyInfo == null) {
            datasetPolicyInfo = new ArrayList<DatasetPolicyInfo>();
        }
        return datasetPolicyInfo;
    }
}
