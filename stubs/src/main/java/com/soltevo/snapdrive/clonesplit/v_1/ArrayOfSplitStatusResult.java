/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.clonesplit.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfSplitStatusResult", propOrder = {"splitStatusResult"})
public class ArrayOfSplitStatusResult {
    protected List<SplitStatusResult> splitStatusResult;

    public List<SplitStatusResult> getSplitStatusResult() {
        if (splitStatusResult == null) {
            splitStatusResult = new ArrayList<SplitStatusResult>();
        }
        return splitStatusResult;
    }
}
