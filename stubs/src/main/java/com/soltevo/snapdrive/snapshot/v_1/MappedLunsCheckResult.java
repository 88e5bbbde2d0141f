/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfLunMappingInfo;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MappedLunsCheckResult", propOrder = {"mappedLuns"})
public class MappedLunsCheckResult extends CheckResult {
    @XmlElementRef(name = "mappedLuns", namespace = "urn:snapdrive:snapshot:v_1", type = JAXBElement.class, required = false)
    protected JAXBElement<ArrayOfLunMappingInfo> mappedLuns;

    public JAXBElement<ArrayOfLunMappingInfo> getMappedLuns() {
        return mappedLuns;
    }

    public void setMappedLuns(JAXBElement<ArrayOfLunMappingInfo> value) {
        this.mappedLuns = value;
    }
}
