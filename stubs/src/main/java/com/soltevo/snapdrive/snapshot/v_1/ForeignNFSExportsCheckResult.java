/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ForeignNFSExportsCheckResult", propOrder = {"foreignNFSExports"})
public class ForeignNFSExportsCheckResult extends CheckResult {
    @XmlElementRef(name = "foreignNFSExports", namespace = "urn:snapdrive:snapshot:v_1", type = JAXBElement.class, required = false)
    protected JAXBElement<ForeignNFSExports> foreignNFSExports;

    public JAXBElement<ForeignNFSExports> getForeignNFSExports() {
        return foreignNFSExports;
    }

    public void setForeignNFSExports(JAXBElement<ForeignNFSExports> value) {
        this.foreignNFSExports = value;
    }
}
