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
@XmlType(name = "ArrayOfSplitStopResult", propOrder = {"splitStopResult"})
public class ArrayOfSplitStopResult {
    protected List<SplitStopResult> splitStopResult;

    public List<SplitStopResult> getSplitStopResult() {
        if (splitStopResult == null) {
            splitStopResult = new ArrayList<SplitStopResult>();
        }
        return splitStopResult;
    }
}
