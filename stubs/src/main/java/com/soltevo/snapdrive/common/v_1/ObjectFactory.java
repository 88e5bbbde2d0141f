/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the optional elements that the classes of this package hold as {@link JAXBElement}s.
 */
@XmlRegistry
public class ObjectFactory {
    public static final String NAMESPACE = "urn:snapdrive:common:v_1";

    private static final QName STORAGE_VOLUME_NAME = new QName(NAMESPACE, "storageVolumeName");
    private static final QName STORAGE_SYSTEM_NAME = new QName(NAMESPACE, "storageSystemName");
    private static final QName MESSAGE = new QName(NAMESPACE, "message");

    @XmlElementDecl(namespace = NAMESPACE, name = "storageVolumeName", scope = SnapshotLocator.class)
    public JAXBElement<String> createSnapshotLocatorStorageVolumeName(String value) {
        return new JAXBElement<String>(STORAGE_VOLUME_NAME, String.class, SnapshotLocator.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "storageSystemName", scope = SnapshotLocator.class)
    public JAXBElement<String> createSnapshotLocatorStorageSystemName(String value) {
        return new JAXBElement<String>(STORAGE_SYSTEM_NAME, String.class, SnapshotLocator.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "message", scope = JobResult.class)
    public JAXBElement<SDMessage> createJobResultMessage(SDMessage value) {
        return new JAXBElement<SDMessage>(MESSAGE, SDMessage.class, JobResult.class, value);
    }
}
