/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConformanceStatus")
@XmlEnum
public enum ConformanceStatus {
    CONFORMANT,
    NONCONFORMANT,
    CONFORMING;

    public String value() {
        return name();
    }
}
