/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.JobResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestoreJobResult", propOrder = {"checkResults"})
public class RestoreJobResult extends JobResult {
    protected ArrayOfCheckResult checkResults;

    public ArrayOfCheckResult getCheckResults() {
        return checkResults;
    }

    public void setCheckResults(ArrayOfCheckResult value) {
        this.checkResults = value;
    }
}
