/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LunMappingInfo", propOrder = {"lunName"})
public class LunMappingInfo {
    protected String lunName;

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String value) {
        this.lunName = value;
    }
}
