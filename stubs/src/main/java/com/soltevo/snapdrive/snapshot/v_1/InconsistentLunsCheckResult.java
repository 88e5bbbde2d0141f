/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfstring;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InconsistentLunsCheckResult", propOrder = {"strings"})
public class InconsistentLunsCheckResult extends CheckResult {
    @XmlElementRef(name = "strings", namespace = "urn:snapdrive:snapshot:v_1", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfstring> strings;

    public JAXBElement<ArrayOfstring> getStrings() {
        return strings;
    }

    public void setStrings(JAXBElement<ArrayOfstring> value) {
        this.strings = value;
    }
}
