/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCheckResult", propOrder = {"checkResult"})
public class ArrayOfCheckResult {
    protected List<CheckResult> checkResult;

    public List<CheckResult> getCheckResult() {
        if (checkResult == null) {
            checkResult = new ArrayList<CheckResult>();
        }
        return checkResult;
    }
}
