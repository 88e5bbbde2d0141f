/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfTransferStatus", propOrder = {"transferStatus"})
public class ArrayOfTransferStatus {
    protected List<TransferStatus> transferStatus;

    public List<TransferStatus> getTransferStatus() {
        if (transferStatus == null) {
            transferStatus = new ArrayList<TransferStatus>();
        }
        return transferStatus;
    }
}
