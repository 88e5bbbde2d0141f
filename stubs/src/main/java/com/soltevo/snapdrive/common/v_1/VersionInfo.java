/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VersionInfo", propOrder = {"buildName"})
public class VersionInfo {
    protected String buildName;

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String value) {
        this.buildName = value;
    }
}
