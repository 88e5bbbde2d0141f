/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1_1;

import com.soltevo.snapdrive.common.v_1.SDStorageResource;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageResourceMapping", propOrder = {"originalStorageResource", "newStorageResource"})
public class StorageResourceMapping {
    protected SDStorageResource originalStorageResource;
    @XmlElementRef(name = "newStorageResource", namespace = "urn:snapdrive:common:v_1_1", type = JAXBElement.class, required = false)
    protected JAXBElement<SDStorageResource> newStorageResource;

    public SDStorageResource getOriginalStorageResource() {
        return originalStorageResource;
    }

    public void setOriginalStorageResource(SDStorageResource value) {
        this.originalStorageResource = value;
    }

    public JAXBElement<SDStorageResource> getNewStorageResource() {
        return newStorageResource;
    }

    public void setNewStorageResource(JAXBElement<SDStorageResource> value) {
        this.newStorageResource = value;
    }
}
