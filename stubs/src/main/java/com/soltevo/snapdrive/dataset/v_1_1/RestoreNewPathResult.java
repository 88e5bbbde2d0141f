/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1_1;

import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1_1.ArrayOfStorageResourceMapping;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Job result of {@code SDDatasetRestoreNewPath}: the resources that were connected.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestoreNewPathResult", propOrder = {"connectedResources"})
public class RestoreNewPathResult extends JobResult {
    protected ArrayOfStorageResourceMapping connectedResources;

    public ArrayOfStorageResourceMapping getConnectedResources() {
        return connectedResources;
    }

    public void setConnectedResources(ArrayOfStorageResourceMapping value) {
        this.connectedResources = value;
    }
}
