/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1_1;

import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.snapshot.v_1.RestoreJobResult;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

/**
 * SnapDrive snapshot service, version 1.1: volume-based and partial snapshot restore as an asynchronous job.
 */
@WebService(name = "SDSnapshotV11", targetNamespace = "urn:snapdrive:snapshot:v_1_1")
@XmlSeeAlso({RestoreJobResult.class})
public interface SDSnapshotV11 {

    /**
     * Starts a restore job; {@code jobId} receives its id. The host and cluster names and the description are
     * optional.
     */
    @WebMethod(operationName = "SDSnapshotRestore")
    void sdSnapshotRestore(@WebParam(name = "snapshotRestoreParams") ArrayOfSnapshotRestoreParam snapshotRestoreParams,
                           @WebParam(name = "hostName") String hostName,
                           @WebParam(name = "clusterName") String clusterName,
                           @WebParam(name = "description") String description,
                           @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                           @WebParam(name = "jobId", mode = WebParam.Mode.OUT) Holder<String> jobId);

    @WebMethod(operationName = "SDSnapshotJobStatus")
    void sdSnapshotJobStatus(@WebParam(name = "jobId") String jobId,
                             @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                             @WebParam(name = "jobStatus", mode = WebParam.Mode.OUT) Holder<JobStatus> jobStatus);

    /**
     * Result of a finished job: a {@link RestoreJobResult} for a restore job.
     */
    @WebMethod(operationName = "SDSnapshotJobResult")
    void sdSnapshotJobResult(@WebParam(name = "jobId") String jobId,
                             @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                             @WebParam(name = "jobResult", mode = WebParam.Mode.OUT) Holder<JobResult> jobResult);
}
