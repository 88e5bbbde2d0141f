/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfStorageResourceMapping", propOrder = {"storageResourceMapping"})
public class ArrayOfStorageResourceMapping {
    protected List<StorageResourceMapping> storageResourceMapping;

    public List<StorageResourceMapping> getStorageResourceMapping() {
        if (storageResourceMapping == null) {
            storageResourceMapping = new ArrayList<StorageResourceMapping>();
        }
        return storageResourceMapping;
    }
}
