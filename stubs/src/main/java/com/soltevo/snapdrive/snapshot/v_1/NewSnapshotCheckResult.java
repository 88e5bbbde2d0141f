/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NewSnapshotCheckResult", propOrder = {"snapshotLocators"})
public class NewSnapshotCheckResult extends CheckResult {
    @XmlElementRef(name = "snapshotLocators", namespace = "urn:snapdrive:snapshot:v_1", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfSnapshotLocator> snapshotLocators;

    public JAXBElement<ArrayOfSnapshotLocator> getSnapshotLocators() {
        return snapshotLocators;
    }

    public void setSnapshotLocators(JAXBElement<ArrayOfSnapshotLocator> value) {
        this.snapshotLocators = value;
    }
}
