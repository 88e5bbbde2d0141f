/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AccessPointSpecification", propOrder = {"accessPoint"})
public class AccessPointSpecification {
    protected SDStorageResource accessPoint;

    public SDStorageResource getAccessPoint() {
        return accessPoint;
    }

    public void setAccessPoint(SDStorageResource value) {
        this.accessPoint = value;
    }
}
