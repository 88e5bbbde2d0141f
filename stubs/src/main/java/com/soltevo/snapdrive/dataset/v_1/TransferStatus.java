/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TransferStatus")
@XmlEnum
public enum TransferStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED,
    FAILED;

    public String value() {
        return name();
    }
}
