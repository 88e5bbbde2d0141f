/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRange", propOrder = {"range"})
public class ArrayOfRange {
    protected List<Range> range;

    public List<Range> getRange() {
        if (range == null) {
            range = new ArrayList<Range>();
        }
        return range;
    }
}
