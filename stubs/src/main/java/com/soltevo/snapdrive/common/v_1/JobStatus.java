/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * State of an asynchronous SnapDrive job; a job ends COMPLETED or ABORTED.
 */
@XmlType(name = "JobStatus")
@XmlEnum
public enum JobStatus {
    QUEUED,
    RUNNING,
    COMPLETED,
    ABORTED;

    public String value() {
        return name();
    }
}
