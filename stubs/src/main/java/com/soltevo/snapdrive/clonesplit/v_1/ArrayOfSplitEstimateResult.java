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
@XmlType(name = "ArrayOfSplitEstimateResult", propOrder = {"splitEstimateResult"})
public class ArrayOfSplitEstimateResult {
    protected List<SplitEstimateResult> splitEstimateResult;

    public List<SplitEstimateResult> getSplitEstimateResult() {
        if (splitEstimateResult == null) {
            splitEstimateResult = new ArrayList<SplitEstimateResult>();
        }
        return splitEstimateResult;
    }
}
