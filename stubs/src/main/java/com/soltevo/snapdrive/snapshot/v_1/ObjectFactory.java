/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfLunMappingInfo;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.ArrayOfstring;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Declares the optional elements that the classes of this package hold as {@link JAXBElement}s.
 */
@XmlRegistry
public class ObjectFactory {
    public static final String NAMESPACE = "urn:snapdrive:snapshot:v_1";

    private static final QName STRINGS = new QName(NAMESPACE, "strings");
    private static final QName MAPPED_LUNS = new QName(NAMESPACE, "mappedLuns");
    private static final QName SNAPSHOT_LOCATORS = new QName(NAMESPACE, "snapshotLocators");
    private static final QName FOREIGN_NFS_EXPORTS = new QName(NAMESPACE, "foreignNFSExports");

    @XmlElementDecl(namespace = NAMESPACE, name = "strings", scope = CIFSSharesCheckResult.class)
    public JAXBElement<ArrayOfstring> createCIFSSharesCheckResultStrings(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(STRINGS, ArrayOfstring.class, CIFSSharesCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "strings", scope = InconsistentLunsCheckResult.class)
    public JAXBElement<ArrayOfstring> createInconsistentLunsCheckResultStrings(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(STRINGS, ArrayOfstring.class, InconsistentLunsCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "strings", scope = NewLunsCheckResult.class)
    public JAXBElement<ArrayOfstring> createNewLunsCheckResultStrings(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(STRINGS, ArrayOfstring.class, NewLunsCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "strings", scope = NormalFilesCheckResult.class)
    public JAXBElement<ArrayOfstring> createNormalFilesCheckResultStrings(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(STRINGS, ArrayOfstring.class, NormalFilesCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "strings", scope = UnmappedLunsCheckResult.class)
    public JAXBElement<ArrayOfstring> createUnmappedLunsCheckResultStrings(ArrayOfstring value) {
        return new JAXBElement<ArrayOfstring>(STRINGS, ArrayOfstring.class, UnmappedLunsCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "mappedLuns", scope = MappedLunsCheckResult.class)
    public JAXBElement<ArrayOfLunMappingInfo> createMappedLunsCheckResultMappedLuns(ArrayOfLunMappingInfo value) {
        return new JAXBElement<ArrayOfLunMappingInfo>(MAPPED_LUNS, ArrayOfLunMappingInfo.class, MappedLunsCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "snapshotLocators", scope = NewSnapshotCheckResult.class)
    public JAXBElement<ArrayOfSnapshotLocator> createNewSnapshotCheckResultSnapshotLocators(ArrayOfSnapshotLocator value) {
        return new JAXBElement<ArrayOfSnapshotLocator>(SNAPSHOT_LOCATORS, ArrayOfSnapshotLocator.class, NewSnapshotCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "snapshotLocators", scope = NewSnapshotWithCloneCheckResult.class)
    public JAXBElement<ArrayOfSnapshotLocator> createNewSnapshotWithCloneCheckResultSnapshotLocators(ArrayOfSnapshotLocator value) {
        return new JAXBElement<ArrayOfSnapshotLocator>(SNAPSHOT_LOCATORS, ArrayOfSnapshotLocator.class, NewSnapshotWithCloneCheckResult.class, value);
    }

    @XmlElementDecl(namespace = NAMESPACE, name = "foreignNFSExports", scope = ForeignNFSExportsCheckResult.class)
    public JAXBElement<ForeignNFSExports> createForeignNFSExportsCheckResultForeignNFSExports(ForeignNFSExports value) {
        return new JAXBElement<ForeignNFSExports>(FOREIGN_NFS_EXPORTS, ForeignNFSExports.class, ForeignNFSExportsCheckResult.class, value);
    }
}
