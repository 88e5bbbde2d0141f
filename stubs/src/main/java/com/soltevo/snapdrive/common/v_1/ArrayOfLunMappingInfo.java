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
@XmlType(name = "ArrayOfLunMappingInfo", propOrder = {"lunMappingInfo"})
public class ArrayOfLunMappingInfo {
    protected List<LunMappingInfo> lunMappingInfo;

    public List<LunMappingInfo> getLunMappingInfo() {
        if (lunMappingInfo == null) {
            lunMappingInfo = new ArrayList<LunMappingInfo>();
        }
        return lunMappingInfo;
    }
}
