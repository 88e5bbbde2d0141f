/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRestoreNewPathParam", propOrder = {"restoreNewPathParam"})
public class ArrayOfRestoreNewPathParam {
    protected List<RestoreNewPathParam> restoreNewPathParam;

    public List<RestoreNewPathParam> getRestoreNewPathParam() {
        if (restoreNewPathParam == null) {
            restoreNewPathParam = new ArrayList<RestoreNewPathParam>();
        }
        return restoreNewPathParam;
    }
}
