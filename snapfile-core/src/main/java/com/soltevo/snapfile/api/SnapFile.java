/*
 * Declares the SOAP service contract for snapshot-based file protection: finding the storage
 * behind files, taking snap points and grouping them, protecting groups to a dataset, restoring or
 * connecting from primary or secondary copies, disconnecting, logging AutoSupport events and
 * splitting clones. Most operations take two calls. A start method returns an
 * OperationStartResult, and a matching getXResult method takes an operationId and returns the
 * typed outcome, so a caller must start an operation before asking for its result. groupSnapPoints
 * and the delete methods instead finish in a single call. State passes between calls as artifacts,
 * such as SnapPointArtifact, SnapPointGroupArtifact and ConnectionArtifact, which callers hand
 * back in later calls.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.flow.soap.OperationResult;
import com.soltevo.common.flow.soap.OperationService;
import com.soltevo.common.flow.soap.OperationStartResult;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.restore.RestoreOverrides;
import com.soltevo.snapfile.api.restore.RestoreResult;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.result.CloneSplitEstimateResult;
import com.soltevo.snapfile.result.CloneSplitFinalResult;
import com.soltevo.snapfile.result.CloneSplitStartResult;
import com.soltevo.snapfile.result.CloneSplitStatusResult;
import com.soltevo.snapfile.result.CloneSplitStopResult;
import com.soltevo.snapfile.result.CloneTypeResult;

import java.util.Collection;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService (name = "SnapFileService",
        targetNamespace = "http://www.soltevo.com/smai/SnapFile")
public interface SnapFile extends OperationService {

    // STORAGE COMPONENT DISCOVERY

    @WebMethod (operationName = "discoverStorage",
            action = "urn:discoverStorage")
    @WebResult (name = "result")
    OperationStartResult discoverStorage (@WebParam (name = "files")
            Collection<String> files);

    // Second half of discoverStorage: the operationId names the run started by that call, which
    // took a collection of file paths, and this call returns that run's outcome as a
    // DiscoverStorageResult.
    @WebMethod (operationName = "getDiscoverStorageResult",
            action = "urn:getDiscoverStorageResult")
    @WebResult (name = "result")
    DiscoverStorageResult getDiscoverStorageResult (@WebParam (
            name = "operationId")
            String operationId);

    // BACKUP SERVICES

    @WebMethod (operationName = "snapshotFiles",
            action = "urn:snapshotFiles")
    @WebResult (name = "result")
    OperationStartResult snapshotFiles (@WebParam (name = "snapname")
            String snapname,
            @WebParam (name = "files")
                    Collection<String> files);

    // Fetches the outcome of a snapshotFiles run by its operationId. snapshotFiles takes a
    // snapshot name plus the files to cover, and its outcome comes back as a dedicated
    // SnapshotFilesResult rather than the generic OperationResult.
    @WebMethod (operationName = "getSnapshotFilesResult",
            action = "urn:getSnapshotFilesResult")
    @WebResult (name = "result")
    SnapshotFilesResult getSnapshotFilesResult (@WebParam (
            name = "operationId")
            String operationId);

    // Completes in one call with no operationId to poll. It bundles the given snap point artifacts
    // under a description and returns the group artifact directly, and later calls such as
    // appendSnapPoint, protectSnapPointGroup, restoreFromPrimary and connectFromPrimary take that
    // artifact back.
    @WebMethod (operationName = "groupSnapPoints",
            action = "urn:groupSnapPoints")
    @WebResult (name = "result")
    SnapPointGroupArtifact groupSnapPoints (
            @WebParam (name = "description")
                    String description,
            @WebParam (name = "snapPointArtifacts")
                    Collection<SnapPointArtifact> snapPointArtifacts);
    
    // Starts adding one snap point to an existing group. The group is passed in as an artifact, so
    // the caller must already hold one, for example from groupSnapPoints.
    @WebMethod (operationName = "appendSnapPoint",
            action = "urn:appendSnapPoint")
    @WebResult (name = "result")
    OperationStartResult appendSnapPoint (@WebParam (name = "snapPointGroupArtifact")
            SnapPointGroupArtifact snapPointGroupArtifact,
            @WebParam (name = "snapPointArtifact")
                    SnapPointArtifact snapPointArtifact);

    // Polls the appendSnapPoint run by operationId and returns a SnapPointGroupResult.
    @WebMethod (operationName = "getAppendSnapPoint",
            action = "urn:getAppendSnapPointResult")
    @WebResult (name = "result")
    SnapPointGroupResult getAppendSnapPointResult (@WebParam (
            name = "operationId")
            String operationId);
    
    // Removes a single snap point identified by its artifact, synchronously, so there is no result
    // to poll.
    @WebMethod (operationName = "deleteSnapPoint",
            action = "urn:deleteSnapPoint")
    @WebResult (name = "result")
    void deleteSnapPoint (
            @WebParam (name = "snapPointArtifact")
                    SnapPointArtifact snapPointArtifact);

    // Removes a group given its SnapPointGroupArtifact in one call. Protected groups have their
    // own delete methods below, which also say which backup copies to remove.
    @WebMethod (operationName = "deleteSnapPointGroup",
            action = "urn:deleteSnapPointGroup")
    @WebResult (name = "result")
    void deleteSnapPointGroup (
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact);

    // Removes one backup copy of a protected group. The Java parameter backupCopyIdToDelete
    // travels on the wire as backupCopyId, the same element name used by restoreFromSecondary and
    // connectFromSecondary.
    @WebMethod (operationName = "deleteProtectedSnapPointGroupById",
            action = "urn:deleteProtectedSnapPointGroupById")
    @WebResult (name = "result")
    void deleteProtectedSnapPointGroupById (
            @WebParam (name = "protectedSnapPointGroupArtifact")
                    ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact,
                    @WebParam (name = "backupCopyId")
                    Integer backupCopyIdToDelete);

    // Counterpart to the by-id delete that chooses what to remove with a DeleteScope value instead
    // of a single backup copy id.
    @WebMethod (operationName = "deleteProtectedSnapPointGroupByScope",
            action = "urn:deleteProtectedSnapPointGroupByScope")
    @WebResult (name = "result")
    void deleteProtectedSnapPointGroupByScope (
            @WebParam (name = "protectedSnapPointGroupArtifact")
                    ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact,
            @WebParam (name = "deleteScope")
                    DeleteScope deleteScope);

    // Starts a dataset sync for the given files under datasetName; its outcome is fetched through
    // getSyncDatasetResult.
    @WebMethod (operationName = "syncDataset",
            action = "urn:syncDataset")
    @WebResult (name = "result")
    OperationStartResult syncDataset (
            @WebParam (name = "datasetName")
                    String datasetName,
            @WebParam (name = "files")
                    Collection<String> files);

    // Returns the generic OperationResult type rather than a dedicated result class.
    @WebMethod (operationName = "getSyncDatasetResult",
            action = "urn:getSyncDatasetResult")
    @WebResult (name = "result")
    OperationResult getSyncDatasetResult (@WebParam (
            name = "operationId")
            String operationId);

    // PROTECTION SERVICES

    @WebMethod (operationName = "protectSnapPointGroup",
            action = "urn:protectSnapPointGroup")
    @WebResult (name = "result")
    OperationStartResult protectSnapPointGroup (
            @WebParam (name = "datasetName")
                    String datasetName,
            @WebParam (name = "retentionClass")
                    RetentionType retentionClass,
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact);

    // Polls protectSnapPointGroup, which takes a dataset name, a RetentionType retention class and
    // the group artifact. The ProtectedSnapPointGroupResult it returns is the same type that
    // getAppendSnapPointAndProtectResult returns.
    @WebMethod (operationName = "getProtectSnapPointGroupResult",
            action = "urn:getProtectSnapPointGroupResult")
    @WebResult (name = "result")
    ProtectedSnapPointGroupResult getProtectSnapPointGroupResult (@WebParam (
            name = "operationId")
            String operationId);

    // Adds a snap point to a group that is already protected. It takes a
    // ProtectedSnapPointGroupArtifact where appendSnapPoint takes a plain group artifact.
    @WebMethod (operationName = "appendSnapPointAndProtect",
            action = "urn:appendSnapPointAndProtect")
    @WebResult (name = "result")
    OperationStartResult appendSnapPointAndProtect (
            @WebParam (name = "protectedSnapPointGroupArtifact")
                    ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact,
            @WebParam (name = "snapPointArtifact")
                    SnapPointArtifact snapPointArtifact);

    // Polls an appendSnapPointAndProtect run by its operationId.
    @WebMethod (operationName = "getAppendSnapPointAndProtectResult",
            action = "urn:getAppendSnapPointAndProtectResult")
    @WebResult (name = "result")
    ProtectedSnapPointGroupResult getAppendSnapPointAndProtectResult (@WebParam (
            name = "operationId")
            String operationId);

    // Starts a restorability check from primary with no group artifact. It takes the files to
    // restore, separate revertible and non-revertible file lists, the volume restore mode,
    // overrides and a restore specification.
    @WebMethod (operationName = "planRestorabilityFromPrimary",
            action = "urn:planRestorabilityFromPrimary")
    @WebResult (name = "result")
    OperationStartResult planRestorabilityFromPrimary (
            @WebParam (name = "files")
                    Collection<String> files,
            @WebParam (name = "revertibleFiles")
                    Collection<String> revertibleFiles,
            @WebParam (name = "nonRevertibleFiles")
                    Collection<String> nonRevertibleFiles,
            @WebParam (name = "volumeRestoreMode")
                    VolumeRestoreMode volumeRestoreMode,
            @WebParam (name = "overrides")
                    RestoreOverrides overrides,
            @WebParam (name = "restoreSpecification")
                    RestoreSpecification restoreSpecification);

    // Returns its outcome as a RestoreResult, the same type that both restore getters return.
    @WebMethod (operationName = "getPlanRestorabilityFromPrimaryResult",
            action = "urn:getPlanRestorabilityFromPrimaryResult")
    @WebResult (name = "result")
    RestoreResult getPlanRestorabilityFromPrimaryResult (
            @WebParam (name = "operationId")
                    String operationId);

    // Takes the same inputs as planRestorabilityFromPrimary, plus the group artifact to restore
    // from and a planOnly flag.
    @WebMethod (operationName = "planRestoreFromPrimary",
            action = "urn:planRestoreFromPrimary")
    @WebResult (name = "result")
    OperationStartResult restoreFromPrimary (
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact,
            @WebParam (name = "files")
                    Collection<String> files,
            @WebParam (name = "revertibleFiles")
                    Collection<String> revertibleFiles,
            @WebParam (name = "nonRevertibleFiles")
                    Collection<String> nonRevertibleFiles,
            @WebParam (name = "volumeRestoreMode")
                    VolumeRestoreMode volumeRestoreMode,
            @WebParam (name = "overrides")
                    RestoreOverrides overrides,
            @WebParam (name = "restoreSpecification")
                    RestoreSpecification restoreSpecification,
            @WebParam (name = "planOnly")
                    boolean planOnly);

    // Fetches the RestoreResult of a restoreFromPrimary run by operationId.
    @WebMethod (operationName = "getRestoreFromPrimaryResult",
            action = "urn:getRestoreFromPrimaryResult")
    @WebResult (name = "result")
    RestoreResult getRestoreFromPrimaryResult (
            @WebParam (name = "operationId")
                    String operationId);

    // Restores from a protected group, so its first argument is a ProtectedSnapPointGroupArtifact
    // even though the parameter is named snapPointGroupArtifact. A backupCopyId chooses the copy,
    // and a tempVolumeOnPrimary name is also taken. Unlike the primary path, it takes no
    // VolumeRestoreMode.
    @WebMethod (operationName = "restoreFromSecondary",
            action = "urn:restoreFromSecondary")
    @WebResult (name = "result")
    OperationStartResult restoreFromSecondary (
            @WebParam (name = "snapPointGroupArtifact")
                    ProtectedSnapPointGroupArtifact snapPointGroupArtifact,
            @WebParam (name = "files")
                    Collection<String> files,
            @WebParam (name = "revertibleFiles")
                    Collection<String> revertibleFiles,
            @WebParam (name = "nonRevertibleFiles")
                    Collection<String> nonRevertibleFiles,
            @WebParam (name = "overrides")
                    RestoreOverrides overrides,
            @WebParam (name = "restoreSpecification")
                    RestoreSpecification restoreSpecification,
            @WebParam (name = "backupCopyId")
                    Integer backupCopyId,
            @WebParam (name = "tempVolumeOnPrimary")
                    String tempVolumeOnPrimary,
            @WebParam (name = "planOnly")
                    boolean planOnly);

    // Fetches the RestoreResult of a restoreFromSecondary run.
    @WebMethod (operationName = "getRestoreFromSecondaryResult",
            action = "urn:getRestoreFromSecondaryResult")
    @WebResult (name = "result")
    RestoreResult getRestoreFromSecondaryResult (
            @WebParam (name = "operationId")
                    String operationId);

    // CONNECT / DISCONNECT SUPPORT
    @WebMethod (operationName = "connectFromPrimary",
            action = "urn:connectFromPrimary")
    @WebResult (name = "result")
    OperationStartResult connectFromPrimary (
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact,
                    @WebParam (name = "files")
                    Collection<String> files,
            @WebParam (name = "spaceReservation")
                    SpaceReservation spaceReservation,
            @WebParam (name = "connectMappings")
                    ConnectMappings connectMappings,
            @WebParam (name = "persist")
                    boolean persist);

    // Polls connectFromPrimary, which takes a group artifact, the files, a SpaceReservation,
    // connect mappings and a persist flag, and returns a ConnectResult.
    @WebMethod (operationName = "getConnectFromPrimaryResult",
            action = "urn:getConnectFromPrimaryResult")
    @WebResult (name = "result")
    ConnectResult getConnectFromPrimaryResult (
            @WebParam (name = "operationId")
                    String operationId);

    // Secondary counterpart of connectFromPrimary. It takes a protected group artifact and a
    // backupCopyId naming the copy to connect, with the same files, space reservation, mappings
    // and persist flag.
    @WebMethod (operationName = "connectFromSecondary",
            action = "urn:connectFromSecondary")
    @WebResult (name = "result")
    OperationStartResult connectFromSecondary (
            @WebParam (name = "snapPointGroupArtifact")
                    ProtectedSnapPointGroupArtifact snapPointGroupArtifact,
            @WebParam (name = "files")
                    Collection<String> files,
            @WebParam (name = "spaceReservation")
                    SpaceReservation spaceReservation,
            @WebParam (name = "connectMappings")
                    ConnectMappings connectMappings,
            @WebParam (name = "backupCopyId")
                    Integer backupCopyId,
            @WebParam (name = "persist")
                    boolean persist);

    // Fetches the ConnectResult of a connectFromSecondary run.
    @WebMethod (operationName = "getConnectFromSecondaryResult",
            action = "urn:getConnectFromSecondaryResult")
    @WebResult (name = "result")
    ConnectResult getConnectFromSecondaryResult (
            @WebParam (name = "operationId")
                    String operationId);

    // Starts tearing down a connection identified by its ConnectionArtifact.
    @WebMethod (operationName = "disconnect",
            action = "urn:disconnect")
    @WebResult (name = "result")
    OperationStartResult disconnect (
            @WebParam (name = "connectionArtifact")
                    ConnectionArtifact connectionArtifact);

    // Returns the generic OperationResult of a disconnect run.
    @WebMethod (operationName = "getDisconnectResult",
            action = "urn:getDisconnectResult")
    @WebResult (name = "result")
    OperationResult getDisconnectResult (
            @WebParam (name = "operationId")
                    String operationId);

    //////////////////
    // AUTOSUPPORT
    //////////////////
    @WebMethod (operationName = "logAutoSupportViaDiscovery",
            action = "urn:logAutoSupportViaDiscovery")
    @WebResult (name = "result")
    OperationStartResult logAutoSupportViaDiscovery (
            @WebParam (name = "file")
                    String file,
            @WebParam (name = "applicationName")
                    String applicationName,
            @WebParam (name = "applicationVersion")
                    String applicationVersion,
            @WebParam (name = "eventCategory")
                    String eventCategory,
            @WebParam (name = "eventId")
                    Integer eventId,
            @WebParam (name = "eventDescription")
                    String eventDescription,
            @WebParam (name = "logLevel")
                    AutoSupportLogLevel logLevel,
            @WebParam (name = "generateAsupMessage")
                    Boolean generateAsupMessage);

    // Takes the same event fields as logAutoSupportViaDiscovery but adds a group artifact. eventId
    // and generateAsupMessage are boxed types, so they can arrive as null when a SOAP caller omits
    // them.
    @WebMethod (operationName = "logAutoSupportViaSnapPointGroup",
            action = "urn:logAutoSupportViaSnapPointGroup")
    @WebResult (name = "result")
    OperationStartResult logAutoSupportViaSnapPointGroup (
            @WebParam (name = "file")
                    String file,
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact,
            @WebParam (name = "applicationName")
                    String applicationName,
            @WebParam (name = "applicationVersion")
                    String applicationVersion,
            @WebParam (name = "eventCategory")
                    String eventCategory,
            @WebParam (name = "eventId")
                    Integer eventId,
            @WebParam (name = "eventDescription")
                    String eventDescription,
            @WebParam (name = "logLevel")
                    AutoSupportLogLevel logLevel,
            @WebParam (name = "generateAsupMessage")
                    Boolean generateAsupMessage);

    // One getter serves both AutoSupport start methods, returning a LogAutoSupportResult for
    // whichever run the operationId names.
    @WebMethod (operationName = "getLogAutoSupportResult",
            action = "urn:getLogAutoSupportResult")
    @WebResult (name = "result")
    LogAutoSupportResult getLogAutoSupportResult (
            @WebParam (name = "operationId")
                    String operationId);

    //////////////////
    // Cloning
    //////////////////

	@WebMethod (operationName = "findCloneType",
			action = "urn:findCloneType")
	@WebResult (name = "result")
	OperationStartResult findCloneType(@WebParam (name = "connectionArtifact")
			ConnectionArtifact connectionArtifact);

	// Polls findCloneType, which was given a ConnectionArtifact, and returns a CloneTypeResult.
	@WebMethod (operationName = "getFindCloneTypeResult",
			action = "urn:getFindCloneTypeResult")
	@WebResult (name = "result")
	CloneTypeResult getFindCloneTypeResult(@WebParam (name = "operationId")
			String operationId);

	// Starts an estimate for splitting the clone behind a connection.
	@WebMethod (operationName = "cloneSplitEstimate",
			action = "urn:cloneSplitEstimate")
	@WebResult (name = "result")
	OperationStartResult cloneSplitEstimate(@WebParam (name = "connectionArtifact")
			ConnectionArtifact connectionArtifact);

	// Returns the CloneSplitEstimateResult of that estimate run.
	@WebMethod (operationName = "getCloneSplitEstimateResult",
			action = "urn:getCloneSplitEstimateResult")
	@WebResult (name = "result")
	CloneSplitEstimateResult getCloneSplitEstimateResult(@WebParam (name = "operationId")
			String operationId);

	// Starts the split itself. Like the estimate, it is keyed by ConnectionArtifact, unlike the
	// status, final and stop calls below.
	@WebMethod (operationName = "cloneSplitStart",
			action = "urn:cloneSplitStart")
	@WebResult (name = "result")
	OperationStartResult cloneSplitStart(@WebParam (name = "connectionArtifact")
			ConnectionArtifact connectionArtifact);

	// Returns the CloneSplitStartResult of that start run.
	@WebMethod (operationName = "getCloneSplitStartResult",
			action = "urn:getCloneSplitStartResult")
	@WebResult (name = "result")
	CloneSplitStartResult getCloneSplitStartResult(@WebParam (name = "operationId")
			String operationId);

	// Status, final and stop each take a jobId instead of a ConnectionArtifact, so they address a
	// split job already begun rather than a connection.
	@WebMethod (operationName = "cloneSplitStatus",
			action = "urn:cloneSplitStatus")
	@WebResult (name = "result")
	OperationStartResult cloneSplitStatus(@WebParam (name = "jobId")
			String jobId);

	// Returns the CloneSplitStatusResult of a status run.
	@WebMethod (operationName = "getCloneSplitStatusResult",
			action = "urn:getCloneSplitStatusResult")
	@WebResult (name = "result")
	CloneSplitStatusResult getCloneSplitStatusResult(@WebParam (name = "operationId")
			String operationId);

	// Starts the final step for the split job named by jobId.
	@WebMethod (operationName = "cloneSplitFinal",
			action = "urn:cloneSplitFinal")
	@WebResult (name = "result")
	OperationStartResult cloneSplitFinal(@WebParam (name = "jobId")
			String jobId);

	// Returns the CloneSplitFinalResult of a final run.
	@WebMethod (operationName = "getCloneSplitFinalResult",
			action = "urn:getCloneSplitFinalResult")
	@WebResult (name = "result")
	CloneSplitFinalResult getCloneSplitFinalResult(@WebParam (name = "operationId")
			String operationId);

	// Starts stopping the split job named by jobId.
	@WebMethod (operationName = "cloneSplitStop",
			action = "urn:cloneSplitStop")
	@WebResult (name = "result")
	OperationStartResult cloneSplitStop(@WebParam (name = "jobId")
			String jobId);

	// Returns the CloneSplitStopResult of a stop run.
	@WebMethod (operationName = "getCloneSplitStopResult",
			action = "urn:getCloneSplitStopResult")
	@WebResult (name = "result")
	CloneSplitStopResult getCloneSplitStopResult(@WebParam (name = "operationId")
			String operationId);

	// Keyed by ConnectionArtifact again, like the estimate and start calls.
	@WebMethod (operationName = "cloneSplitDestroy",
			action = "urn:cloneSplitDestroy")
	@WebResult (name = "result")
	OperationStartResult cloneSplitDestroy(@WebParam (name = "connectionArtifact")
			ConnectionArtifact connectionArtifact);

	// Returns only the generic OperationResult.
	@WebMethod (operationName = "getCloneSplitDestroyResult",
			action = "urn:getCloneSplitDestroyResult")
	@WebResult (name = "result")
	OperationResult getCloneSplitDestroyResult(@WebParam (name = "operationId")
			String operationId);
}
