/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "RetentionType")
@XmlEnum
public enum RetentionType {
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    UNLIMITED;

    public String value() {
        return name();
    }
}
