/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1_1;

import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapdrive.common.v_1_1.ArrayOfStorageResourceMapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestoreNewPathParam", propOrder = {"primarySnapshot", "storageResourceMappings", "newStoragePath"})
public class RestoreNewPathParam {
    protected SnapshotLocator primarySnapshot;
    protected ArrayOfStorageResourceMapping storageResourceMappings;
    protected RestoreNewPathParam.NewStoragePath newStoragePath;

    public SnapshotLocator getPrimarySnapshot() {
        return primarySnapshot;
    }

    public void setPrimarySnapshot(SnapshotLocator value) {
        this.primarySnapshot = value;
    }

    public ArrayOfStorageResourceMapping getStorageResourceMappings() {
        return storageResourceMappings;
    }

    public void setStorageResourceMappings(ArrayOfStorageResourceMapping value) {
        this.storageResourceMappings = value;
    }

    public RestoreNewPathParam.NewStoragePath getNewStoragePath() {
        return newStoragePath;
    }

    public void setNewStoragePath(RestoreNewPathParam.NewStoragePath value) {
        this.newStoragePath = value;
    }

    /**
     * Where the restored resources go: a volume on the primary storage system.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"storageVolumeName"})
    public static class NewStoragePath {
        protected String storageVolumeName;

        public String getStorageVolumeName() {
            return storageVolumeName;
        }

        public void setStorageVolumeName(String value) {
            this.storageVolumeName = value;
        }
    }
}
