/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the optional elements that the classes of this package hold as {@link JAXBElement}s.
 */
@XmlRegistry
public class ObjectFactory {
    public static final String NAMESPACE = "urn:snapdrive:snapshot:v_1_1";

    private static final QName STORAGE_RESOURCES = new QName(NAMESPACE, "storageResources");

    @XmlElementDecl(namespace = NAMESPACE, name = "storageResources", scope = SnapshotRestoreParam.class)
    public JAXBElement<ArrayOfSDStorageResource> createSnapshotRestoreParamStorageResources(ArrayOfSDStorageResource value) {
        return new JAXBElement<ArrayOfSDStorageResource>(STORAGE_RESOURCES, ArrayOfSDStorageResource.class,
                                                         SnapshotRestoreParam.class, value);
    }
}
