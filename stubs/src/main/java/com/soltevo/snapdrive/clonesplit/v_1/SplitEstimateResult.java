/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.clonesplit.v_1;

import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SplitEstimateResult", propOrder = {"storageResource", "message", "availableSpace", "ownedSpace", "sharedSpace", "requiredSpace"})
public class SplitEstimateResult {
    protected SDStorageResource storageResource;
    protected SDMessage message;
    protected Long availableSpace;
    protected Long ownedSpace;
    protected Long sharedSpace;
    protected Long requiredSpace;

    public SDStorageResource getStorageResource() {
        return storageResource;
    }

    public void setStorageResource(SDStorageResource value) {
        this.storageResource = value;
    }

    public SDMessage getMessage() {
        return message;
    }

    public void setMessage(SDMessage value) {
        this.message = value;
    }

    public Long getAvailableSpace() {
        return availableSpace;
    }

    public void setAvailableSpace(Long value) {
        this.availableSpace = value;
    }

    public Long getOwnedSpace() {
        return ownedSpace;
    }

    public void setOwnedSpace(Long value) {
        this.ownedSpace = value;
    }

    public Long getSharedSpace() {
        return sharedSpace;
    }

    public void setSharedSpace(Long value) {
        this.sharedSpace = value;
    }

    public Long getRequiredSpace() {
        return requiredSpace;
    }

    public void setRequiredSpace(Long value) {
        this.requiredSpace = value;
    }
}
