/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatasetInfo", propOrder = {"conformanceStatus"})
public class DatasetInfo {
    protected ConformanceStatus conformanceStatus;

    public ConformanceStatus getConformanceStatus() {
        return conformanceStatus;
    }

    public void setConformanceStatus(ConformanceStatus value) {
        this.conformanceStatus = value;
    }
}
