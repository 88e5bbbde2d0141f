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
@XmlType(name = "SplitStatusResult", propOrder = {"storageResource", "message", "percentComplete"})
public class SplitStatusResult {
    protected SDStorageResource storageResource;
    protected SDMessage message;
    protected Integer percentComplete;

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

    public Integer getPercentComplete() {
        return percentComplete;
    }

    public void setPercentComplete(Integer value) {
        this.percentComplete = value;
    }
}
