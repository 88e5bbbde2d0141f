/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1_1;

import com.soltevo.snapdrive.common.v_1.SDStorageResource;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the optional elements that the classes of this package hold as {@link JAXBElement}s.
 */
@XmlRegistry
public class ObjectFactory {
    public static final String NAMESPACE = "urn:snapdrive:common:v_1_1";

    private static final QName NEW_STORAGE_RESOURCE = new QName(NAMESPACE, "newStorageResource");

    @XmlElementDecl(namespace = NAMESPACE, name = "newStorageResource", scope = StorageResourceMapping.class)
    public JAXBElement<SDStorageResource> createStorageResourceMappingNewStorageResource(SDStorageResource value) {
        return new JAXBElement<SDStorageResource>(NEW_STORAGE_RESOURCE, SDStorageResource.class,
                                                  StorageResourceMapping.class, value);
    }
}
