/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SDStorageResource", propOrder = {"resourceType", "resourceName", "ranges"})
public class SDStorageResource {
    protected ResourceType resourceType;
    protected String resourceName;
    protected ArrayOfRange ranges;

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType value) {
        this.resourceType = value;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String value) {
        this.resourceName = value;
    }

    public ArrayOfRange getRanges() {
        return ranges;
    }

    public void setRanges(ArrayOfRange value) {
        this.ranges = value;
    }
}
