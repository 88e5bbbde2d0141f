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
@XmlType(name = "ArrayOfSDStorageResource", propOrder = {"sdStorageResource"})
public class ArrayOfSDStorageResource {
    protected List<SDStorageResource> sdStorageResource;

    public List<SDStorageResource> getSDStorageResource() {
        if (sdStorageResource == null) {
            sdStorageResource = new ArrayList<SDStorageResource>();
        }
        return sdStorageResource;
    }
}
