/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SnapshotRestoreParam", propOrder = {"allowSharedResourceRestore", "snapshots", "storageResources", "volumeBasedRestore"})
public class SnapshotRestoreParam {
    protected boolean allowSharedResourceRestore;
    protected ArrayOfSnapshotLocator snapshots;
    @XmlElementRef(name = "storageResources", namespace = "urn:snapdrive:snapshot:v_1_1", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfSDStorageResource> storageResources;
    protected VolumeBasedRestore volumeBasedRestore;

    public boolean isAllowSharedResourceRestore() {
        return allowSharedResourceRestore;
    }

    public void setAllowSharedResourceRestore(boolean value) {
        this.allowSharedResourceRestore = value;
    }

    public ArrayOfSnapshotLocator getSnapshots() {
        return snapshots;
    }

    public void setSnapshots(ArrayOfSnapshotLocator value) {
        this.snapshots = value;
    }

    public JAXBElement<ArrayOfSDStorageResource> getStorageResources() {
        return storageResources;
    }

    public void setStorageResources(JAXBElement<ArrayOfSDStorageResource> value) {
        this.storageResources = value;
    }

    public VolumeBasedRestore getVolumeBasedRestore() {
        return volumeBasedRestore;
    }

    public void setVolumeBasedRestore(VolumeBasedRestore value) {
        this.volumeBasedRestore = value;
    }
}
