/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotLocator", propOrder = {"snapshotName", "storageVolumeName", "storageSystemName"})
public class SnapshotLocator {
    protected String snapshotName;
    @XmlElementRef(name = "storageVolumeName", namespace = "urn:snapdrive:common:v_1", type = JAXBElement.class, required = false)
    protected JAXBElement<String> storageVolumeName;
    @XmlElementRef(name = "storageSystemName", namespace = "urn:snapdrive:common:v_1", type = JAXBElement.class, required = false)
    protected JAXBElement<String> storageSystemName;

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String value) {
        this.snapshotName = value;
    }

    public JAXBElement<String> getStorageVolumeName() {
        return storageVolumeName;
    }

    public void setStorageVolumeName(JAXBElement<String> value) {
        this.storageVolumeName = value;
    }

    public JAXBElement<String> getStorageSystemName() {
        return storageSystemName;
    }

    public void setStorageSystemName(JAXBElement<String> value) {
        this.storageSystemName = value;
    }
}
