/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CheckResultStatusType")
@XmlEnum
public enum CheckResultStatusType {
    SUCCESS,
    WARNING,
    FAILURE
}
