/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfAccessPointSpecification;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1_1.ArrayOfStorageResourceMapping;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupVersion;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupVersionInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetPolicyInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfMetadata;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfTransferStatus;
import com.soltevo.snapdrive.dataset.v_1.DatasetInfo;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapdrive.dataset.v_1.WhatToDelete;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

/**
 * SnapDrive dataset service, version 1.1: datasets, their members, metadata and protection policy, and the backups
 * (versions and copies) made of them. Restores run as asynchronous jobs. The iterations (...IterStart, ...IterNext,
 * ...IterEnd) hand out a count and a tag; ...IterNext returns at most {@code maxRecords} items per call.
 */
@WebService(name = "SDDatasetV11", targetNamespace = "urn:snapdrive:dataset:v_1_1")
@XmlSeeAlso({RestoreNewPathResult.class})
public interface SDDatasetV11 {

    @WebMethod(operationName = "SDDatasetBackupStart")
    void sdDatasetBackupStart(@WebParam(name = "datasetName") String datasetName,
                              @WebParam(name = "description") String description,
                              @WebParam(name = "retentionType") RetentionType retentionType,
                              @WebParam(name = "localBackup") Boolean localBackup,
                              @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                              @WebParam(name = "backupVersion", mode = WebParam.Mode.OUT) Holder<Integer> backupVersion,
                              @WebParam(name = "jobId", mode = WebParam.Mode.OUT) Holder<String> jobId);

    @WebMethod(operationName = "SDDatasetBackupEnd")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetBackupEnd(@WebParam(name = "datasetName") String datasetName,
                                 @WebParam(name = "backupVersion") Integer backupVersion);

    @WebMethod(operationName = "SDDatasetBackupDelete")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetBackupDelete(@WebParam(name = "datasetName") String datasetName,
                                    @WebParam(name = "backupVersion") Integer backupVersion,
                                    @WebParam(name = "backupId") Integer backupId,
                                    @WebParam(name = "whatToDelete") WhatToDelete whatToDelete);

    @WebMethod(operationName = "SDDatasetBackupAdd")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetBackupAdd(@WebParam(name = "datasetName") String datasetName,
                                 @WebParam(name = "backupVersion") Integer backupVersion,
                                 @WebParam(name = "snapshots") ArrayOfSnapshotLocator snapshots,
                                 @WebParam(name = "description") String description);

    @WebMethod(operationName = "SDDatasetBackupRetentionChange")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetBackupRetentionChange(@WebParam(name = "datasetName") String datasetName,
                                             @WebParam(name = "backupVersion") Integer backupVersion,
                                             @WebParam(name = "backupId") Integer backupId,
                                             @WebParam(name = "retentionDuration") Long retentionDuration,
                                             @WebParam(name = "retentionType") RetentionType retentionType);

    /**
     * One transfer status per requested backup version, in the order asked.
     */
    @WebMethod(operationName = "SDDatasetBackupStatus")
    void sdDatasetBackupStatus(@WebParam(name = "datasetName") String datasetName,
                               @WebParam(name = "backupVersions") ArrayOfBackupVersion backupVersions,
                               @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                               @WebParam(name = "transferStatuses", mode = WebParam.Mode.OUT) Holder<ArrayOfTransferStatus> transferStatuses);

    /**
     * Starts listing the copies of a backup version; {@code count} receives the number of backup ids (copies).
     */
    @WebMethod(operationName = "SDDatasetBackupVersionIterStart")
    void sdDatasetBackupVersionIterStart(@WebParam(name = "datasetName") String datasetName,
                                         @WebParam(name = "backupVersion") int backupVersion,
                                         @WebParam(name = "backupId") Integer backupId,
                                         @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                         @WebParam(name = "count", mode = WebParam.Mode.OUT) Holder<Integer> count,
                                         @WebParam(name = "tag", mode = WebParam.Mode.OUT) Holder<String> tag);

    @WebMethod(operationName = "SDDatasetBackupVersionIterNext")
    void sdDatasetBackupVersionIterNext(@WebParam(name = "tag") String tag,
                                        @WebParam(name = "maxRecords") int maxRecords,
                                        @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                        @WebParam(name = "backupVersionInfos", mode = WebParam.Mode.OUT) Holder<ArrayOfBackupVersionInfo> backupVersionInfos,
                                        @WebParam(name = "moreRecords", mode = WebParam.Mode.OUT) Holder<Boolean> moreRecords);

    @WebMethod(operationName = "SDDatasetBackupVersionIterEnd")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetBackupVersionIterEnd(@WebParam(name = "tag") String tag);

    @WebMethod(operationName = "SDDatasetBackupConnect")
    void sdDatasetBackupConnect(@WebParam(name = "datasetName") String datasetName,
                                @WebParam(name = "backupVersion") Integer backupVersion,
                                @WebParam(name = "backupId") Integer backupId,
                                @WebParam(name = "primarySnapshots") ArrayOfSnapshotLocator primarySnapshots,
                                @WebParam(name = "storageResourceMappings") ArrayOfStorageResourceMapping storageResourceMappings,
                                @WebParam(name = "volumePrefix") String volumePrefix,
                                @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                @WebParam(name = "connectedResources", mode = WebParam.Mode.OUT) Holder<ArrayOfStorageResourceMapping> connectedResources);

    @WebMethod(operationName = "SDDatasetRestore")
    void sdDatasetRestore(@WebParam(name = "datasetName") String datasetName,
                          @WebParam(name = "backupVersion") Integer backupVersion,
                          @WebParam(name = "backupId") Integer backupId,
                          @WebParam(name = "primarySnapshots") ArrayOfSnapshotLocator primarySnapshots,
                          @WebParam(name = "accessPoints") ArrayOfAccessPointSpecification accessPoints,
                          @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                          @WebParam(name = "jobId", mode = WebParam.Mode.OUT) Holder<String> jobId);

    /**
     * Starts a restore to a new path; the job's result is a {@link RestoreNewPathResult}.
     */
    @WebMethod(operationName = "SDDatasetRestoreNewPath")
    void sdDatasetRestoreNewPath(@WebParam(name = "datasetName") String datasetName,
                                 @WebParam(name = "backupVersion") Integer backupVersion,
                                 @WebParam(name = "backupId") Integer backupId,
                                 @WebParam(name = "restoreNewPathParams") ArrayOfRestoreNewPathParam restoreNewPathParams,
                                 @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                 @WebParam(name = "jobId", mode = WebParam.Mode.OUT) Holder<String> jobId);

    @WebMethod(operationName = "SDDatasetJobResult")
    void sdDatasetJobResult(@WebParam(name = "jobId") String jobId,
                            @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                            @WebParam(name = "jobResult", mode = WebParam.Mode.OUT) Holder<JobResult> jobResult);

    @WebMethod(operationName = "SDDatasetJobStatus")
    void sdDatasetJobStatus(@WebParam(name = "jobId") String jobId,
                            @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                            @WebParam(name = "jobStatus", mode = WebParam.Mode.OUT) Holder<JobStatus> jobStatus);

    @WebMethod(operationName = "SDDatasetCreate")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetCreate(@WebParam(name = "datasetName") String datasetName,
                              @WebParam(name = "description") String description,
                              @WebParam(name = "applicationName") String applicationName,
                              @WebParam(name = "applicationServerName") String applicationServerName,
                              @WebParam(name = "applicationVersion") String applicationVersion);

    @WebMethod(operationName = "SDDatasetDelete")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetDelete(@WebParam(name = "datasetName") String datasetName);

    @WebMethod(operationName = "SDDatasetMemberRemove")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetMemberRemove(@WebParam(name = "datasetName") String datasetName,
                                    @WebParam(name = "datasetAccessPoints") ArrayOfSDStorageResource datasetAccessPoints,
                                    @WebParam(name = "hostName") String hostName,
                                    @WebParam(name = "clusterName") String clusterName);

    @WebMethod(operationName = "SDDatasetMemberAdd")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetMemberAdd(@WebParam(name = "datasetName") String datasetName,
                                 @WebParam(name = "datasetAccessPoints") ArrayOfSDStorageResource datasetAccessPoints,
                                 @WebParam(name = "hostName") String hostName,
                                 @WebParam(name = "clusterName") String clusterName);

    @WebMethod(operationName = "SDDatasetMemberIterStart")
    void sdDatasetMemberIterStart(@WebParam(name = "datasetName") String datasetName,
                                  @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                  @WebParam(name = "count", mode = WebParam.Mode.OUT) Holder<Integer> count,
                                  @WebParam(name = "tag", mode = WebParam.Mode.OUT) Holder<String> tag);

    @WebMethod(operationName = "SDDatasetMemberIterNext")
    void sdDatasetMemberIterNext(@WebParam(name = "tag") String tag,
                                 @WebParam(name = "maxRecords") int maxRecords,
                                 @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                 @WebParam(name = "datasetMemberInfos", mode = WebParam.Mode.OUT) Holder<ArrayOfDatasetMemberInfo> datasetMemberInfos);

    @WebMethod(operationName = "SDDatasetMemberIterEnd")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetMemberIterEnd(@WebParam(name = "tag") String tag);

    @WebMethod(operationName = "SDDatasetGetInfo")
    void sdDatasetGetInfo(@WebParam(name = "datasetName") String datasetName,
                          @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                          @WebParam(name = "datasetInfo", mode = WebParam.Mode.OUT) Holder<DatasetInfo> datasetInfo);

    @WebMethod(operationName = "SDDatasetMetadataGet")
    void sdDatasetMetadataGet(@WebParam(name = "datasetName") String datasetName,
                              @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                              @WebParam(name = "metadata", mode = WebParam.Mode.OUT) Holder<ArrayOfMetadata> metadata);

    @WebMethod(operationName = "SDDatasetMetadataSet")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetMetadataSet(@WebParam(name = "datasetName") String datasetName,
                                   @WebParam(name = "metadata") ArrayOfMetadata metadata);

    @WebMethod(operationName = "SDDatasetPolicyIterStart")
    void sdDatasetPolicyIterStart(@WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                  @WebParam(name = "count", mode = WebParam.Mode.OUT) Holder<Integer> count,
                                  @WebParam(name = "tag", mode = WebParam.Mode.OUT) Holder<String> tag);

    @WebMethod(operationName = "SDDatasetPolicyIterNext")
    void sdDatasetPolicyIterNext(@WebParam(name = "tag") String tag,
                                 @WebParam(name = "maxRecords") int maxRecords,
                                 @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                 @WebParam(name = "datasetPolicyInfos", mode = WebParam.Mode.OUT) Holder<ArrayOfDatasetPolicyInfo> datasetPolicyInfos);

    @WebMethod(operationName = "SDDatasetPolicyIterEnd")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetPolicyIterEnd(@WebParam(name = "tag") String tag);

    /**
     * {@code policyName} receives null or an empty name when the dataset has no protection policy.
     */
    @WebMethod(operationName = "SDDatasetProtectionPolicyGet")
    void sdDatasetProtectionPolicyGet(@WebParam(name = "datasetName") String datasetName,
                                      @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                                      @WebParam(name = "policyName", mode = WebParam.Mode.OUT) Holder<String> policyName);

    @WebMethod(operationName = "SDDatasetProtectionPolicySet")
    @WebResult(name = "sdMessage")
    SDMessage sdDatasetProtectionPolicySet(@WebParam(name = "datasetName") String datasetName,
                                           @WebParam(name = "policyName") String policyName);
}
