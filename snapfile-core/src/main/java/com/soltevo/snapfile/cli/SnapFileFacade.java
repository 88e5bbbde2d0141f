/*
 * Exposes SnapFile's snapshot, dataset, connection, restore, AutoSupport and clone-split
 * operations as command-line commands, each bound to a method by its command and sub-command
 * annotation. Many commands follow one pattern. They look up a stored artifact by key, start an
 * asynchronous operation on SnapFile, poll its result every 500 ms until it leaves RUNNING, then
 * print output and save or delete artifacts. Every command that saves an artifact prints
 * "ARTIFACT: <key>" so later commands can pass that key back with -artifact. Failure paths set the
 * shared exitCode to 1, and all output goes through println/printfln, which prefix the shared
 * indent that pushIndent/popIndent change in matched pairs.
 */
package com.soltevo.snapfile.cli;

import static com.soltevo.common.cli.validator.ValidatorType.NOT_NULL;
import static com.soltevo.common.cli.validator.ValidatorType.NUMERIC;
import static com.soltevo.common.flow.OperationState.COMPLETE;
import static com.soltevo.common.flow.OperationState.RUNNING;

import com.soltevo.common.cli.CliCommand;
import com.soltevo.common.cli.CliParameter;
import com.soltevo.common.cli.enumeration.LowerCaseCliEnumTransformer;
import com.soltevo.common.cli.invocation.AbstractCliInvocable;
import com.soltevo.common.flow.soap.OperationResult;
import com.soltevo.common.flow.soap.OperationStartResult;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.Utils;
import com.soltevo.snapdrive.dataset.v_1.ConformanceStatus;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapdrive.dataset.v_1.TransferStatus;
import com.soltevo.snapfile.api.AutoSupportLogLevel;
import com.soltevo.snapfile.api.BackupLocation;
import com.soltevo.snapfile.api.ConnectResult;
import com.soltevo.snapfile.api.ConnectionArtifact;
import com.soltevo.snapfile.api.ConnectionInfo;
import com.soltevo.snapfile.api.DeleteScope;
import com.soltevo.snapfile.api.DiscoverStorageResult;
import com.soltevo.snapfile.api.LogAutoSupportResult;
import com.soltevo.snapfile.api.ProtectedSnapPointGroupArtifact;
import com.soltevo.snapfile.api.ProtectedSnapPointGroupResult;
import com.soltevo.snapfile.api.SnapFile;
import com.soltevo.snapfile.api.SnapFileArtifactInspector;
import com.soltevo.snapfile.api.SnapPointArtifact;
import com.soltevo.snapfile.api.SnapPointGroupArtifact;
import com.soltevo.snapfile.api.SnapPointGroupInfo;
import com.soltevo.snapfile.api.SnapPointGroupResult;
import com.soltevo.snapfile.api.SnapPointInfo;
import com.soltevo.snapfile.api.SnapshotFilesResult;
import com.soltevo.snapfile.api.SnapshotInfo;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.connect.mapping.Mapping;
import com.soltevo.snapfile.api.restore.RestoreError;
import com.soltevo.snapfile.api.restore.RestoreMechanismOverrideMode;
import com.soltevo.snapfile.api.restore.RestoreOverrides;
import com.soltevo.snapfile.api.restore.RestorePlan;
import com.soltevo.snapfile.api.restore.RestoreResult;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.ProtectedSnapPointGroup;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.restore.RestorePlanRenderer;
import com.soltevo.snapfile.result.CloneSplitEstimateResult;
import com.soltevo.snapfile.result.CloneSplitFinalResult;
import com.soltevo.snapfile.result.CloneSplitStartResult;
import com.soltevo.snapfile.result.CloneSplitStatusResult;
import com.soltevo.snapfile.result.CloneSplitStopResult;
import com.soltevo.snapfile.result.CloneTypeResult;
import com.soltevo.snapfile.serialization.ConnectMappingsSerializer;
import com.soltevo.snapfile.serialization.ObjectSerializer;
import com.soltevo.snapfile.serialization.RestoreSpecificationSerializer;
import com.soltevo.snapfile.snapdrive.dataset.management.SnapDriveDatasetManagementController;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SnapFileFacade extends AbstractCliInvocable {

    private static final NALogger logger = NALogger.getLogger();

    /**
     * One indentation level. popIndent strips exactly this many characters, so the two must stay
     * in step.
     */
    private static final String INDENT_SPACES = "  ";

    /**
     * Destination for all command output. println and printfln are the only writers, and both
     * prefix the current indent; nothing here replaces the default System.out.
     */
    private PrintStream out = System.out;
    /**
     * Current prefix for output lines, grown by pushIndent and shrunk by popIndent. It returns to
     * "" after a command only if every push in that command is matched by a pop.
     */
    private String indent = "";

    @LazilyAutowired
    private SnapFile snapFile;

    @LazilyAutowired
    private SnapFileArtifactInspector snapFileArtifactInspector;

    @LazilyAutowired
    private SnapDriveDatasetManagementController snapDriveDatasetManagementController;

    @LazilyAutowired
    private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

    /**
     * Maps string keys to stored artifacts. Commands look artifacts up by key and expected type,
     * save new or updated ones, and delete keys once the underlying object is gone.
     */
    @Autowired
    private ArtifactRepository artifactRepository;

    /**
     * Turns an artifact's opaque payload back into model objects such as SnapPointGroup, and
     * serializes single snap points when groups are merged.
     */
    @Autowired
    private ObjectSerializer objectSerializer;

    @LazilyAutowired
    private ConnectMappingsSerializer connectMappingsSerializer;

    @LazilyAutowired
    private RestoreSpecificationSerializer restoreSpecificationSerializer;

    @Autowired
    @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    /**
     * Starts at 0 and is only ever set to 1 by failure paths. No code here sets it back to 0, so
     * on a single instance an earlier failure stays visible to later calls.
     */
    private int exitCode;

    /**
     * Discovers the storage components for the given files and prints them as indented trees. Only
     * a COMPLETE final state prints anything; every other final state sets exit code 1 and prints
     * nothing.
     */
    @CliCommand(command = "discover")
    public void discoverStorage(@CliParameter(option = "file", validators = {NOT_NULL}) String[] files) {
        // Duplicate file arguments collapse in the HashSet, so passing the same file twice
        // discovers it once, and the set carries no ordering.
        OperationStartResult startResult = snapFile.discoverStorage(new HashSet<String>(Arrays.asList(files)));
        DiscoverStorageResult discoverStorageResult;
        // The do-while sleeps 500 ms before every poll, so even an instant operation takes at
        // least half a second. There is no time limit: the loop waits as long as the operation
        // reports RUNNING.
        do {
            Utils.sleep(500);
            discoverStorageResult = snapFile.getDiscoverStorageResult(startResult.getId());
        } while (discoverStorageResult.getState() == RUNNING);
        if (discoverStorageResult.getState() == COMPLETE) {
            println("Storage Components:");
            // Each pushIndent pairs with the popIndent after the block. The extra braces only mark
            // the indented region.
            pushIndent();
            {
                for (StorageComponentInfo storageComponentInfo : discoverStorageResult.getStorageComponentInfos()) {
                    printStorageComponent(storageComponentInfo);
                }
            }
            popIndent();
        } else {
            exitCode = 1;
        }
    }

    /**
     * Builds a restore plan for files against primary storage without needing a stored artifact.
     * It accepts an optional XML restore specification, revertible/non-revertible file lists, a
     * volume restore mode and override lists. The plan is printed when the result has one, or when
     * the failure is a RestoreError that still carries a plan, so the user can read why the
     * restore would not work.
     */
    @CliCommand(command = "discover", subCommand = "restorability")
    public void planRestorabilityFromPrimary(@CliParameter(option = "file", validators = {NOT_NULL}) String[] files,
                                             @CliParameter(option = "revertible-file") String[] revertibleFiles,
                                             @CliParameter(option = "non-revertible-file") String[] nonRevertibleFiles,
                                             @CliParameter(option = "spec") String specFileName,
                                             @CliParameter(option = "vbsr", enumTransformer = LowerCaseCliEnumTransformer.class) VolumeRestoreMode volumeRestoreMode,
                                             @CliParameter(option = "override", enumTransformer = LowerCaseCliEnumTransformer.class) RestoreMechanismOverrideMode restoreMechanismOverrideMode,
                                             @CliParameter(option = "vol-override") String[] volumeRestoreOverrides,
                                             @CliParameter(option = "lun-override") String[] lunRestoreOverrides) {
        RestoreSpecification restoreSpecification = null;
        // The spec file is read only when a name was given. If it cannot be read, the command
        // stops before any operation starts: the reason is printed and logged, and the exit code
        // becomes 1.
        if (!StringUtils.isEmpty(specFileName)) {
            try {
                String restoreSpecXMLFragment = FileUtils.readFileToString(new File(specFileName));
                restoreSpecification = restoreSpecificationSerializer.read(restoreSpecXMLFragment);
            } catch (IOException e) {
                String errorMessage = "Unable to read file \"" + specFileName + "\".  Reason: " + e.getLocalizedMessage();
                logger.internal(errorMessage);
                println(errorMessage);
                println("Failed ");
                exitCode = 1;
                return;
            }
        }
        // Bundles the override mode with the per-volume and per-LUN override lists into one value
        // handed to SnapFile.
        RestoreOverrides overrides = new RestoreOverrides(restoreMechanismOverrideMode, volumeRestoreOverrides, lunRestoreOverrides);
        // When -vbsr is omitted the volume restore mode defaults to FALLBACK; an explicit value is
        // passed through as given.
        OperationStartResult startResult = snapFile.planRestorabilityFromPrimary(
                new HashSet<String>(Arrays.asList(files)),
                new HashSet<String>(Arrays.asList(revertibleFiles)),
                new HashSet<String>(Arrays.asList(nonRevertibleFiles)),
                volumeRestoreMode == null ? VolumeRestoreMode.FALLBACK : volumeRestoreMode,
                overrides,
                restoreSpecification);
        RestoreResult restorePlanResult;
        do {
            Utils.sleep(500);
            restorePlanResult = snapFile.getPlanRestorabilityFromPrimaryResult(startResult.getId());
        } while (restorePlanResult.getState() == RUNNING);
        // Success here means the result holds a plan, whatever the final state value is; only a
        // missing plan sets exit code 1.
        if (restorePlanResult.getRestorePlan() != null) {
            printRestorePlan(restorePlanResult.getRestorePlan());
        } else {
            // On failure, a plan can still be recovered from a RestoreError and printed. Any other
            // error type prints nothing before the exit code is set.
            if (restorePlanResult.getClientAccessibleError() != null && restorePlanResult.getClientAccessibleError() instanceof RestoreError) {
                RestoreError restoreError = (RestoreError) restorePlanResult.getClientAccessibleError();
                if (restoreError.getRestorePlan() != null) {
                    printRestorePlan(restoreError.getRestorePlan());
                }
            }
            exitCode = 1;
        }
    }

    /**
     * Snapshots the given files under snapname and wraps the single resulting snap point in a new
     * group with the optional description. The group artifact is saved under a
     * repository-generated key, which is printed, logged and returned. On any non-COMPLETE state
     * nothing is saved, exit code becomes 1 and null is returned.
     */
    @CliCommand(command = "snap", subCommand = "create")
    public String createSnapPointGroup(@CliParameter(option = "snapname", validators = {NOT_NULL}) String snapname,
                                       @CliParameter(option = "description") String description,
                                       @CliParameter(option = "file", validators = {NOT_NULL}) String[] files) {
        OperationStartResult startResult = snapFile.snapshotFiles(snapname, new HashSet<String>(Arrays.asList(files)));
        SnapshotFilesResult snapshotFilesResult;
        do {
            Utils.sleep(500);
            snapshotFilesResult = snapFile.getSnapshotFilesResult(startResult.getId());
        } while (snapshotFilesResult.getState() == RUNNING);
        if (snapshotFilesResult.getState() == COMPLETE) {
            SnapPointArtifact snapPointArtifact = snapshotFilesResult.getSnapPointArtifact();
            // Grouping runs as a direct call after the snapshot finishes. The group starts with
            // exactly this one snap point; more can be merged in later with snap append.
            SnapPointGroupArtifact snapPointGroupArtifact = snapFile.groupSnapPoints(description, Collections.singleton(snapPointArtifact));
            // The one-argument save returns a fresh key, unlike the two-argument form used
            // elsewhere to overwrite an existing key.
            String key = artifactRepository.save(snapPointGroupArtifact);
            println("ARTIFACT: " + key);
            logger.internal("ARTIFACT: %s\n", key);
            return key;
        } else {
            exitCode = 1;
            return null;
        }
    }

    /**
     * Deletes the snap point group through SnapFile, then drops its key. Because of this order, if
     * the SnapFile call throws, the key stays stored and the command can be run again.
     */
    @CliCommand(command = "snap", subCommand = "delete")
    public void deleteSnapPointGroup(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        SnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, SnapPointGroupArtifact.class);
        snapFile.deleteSnapPointGroup(snapPointGroupArtifact);
        artifactRepository.delete(artifactKey);
    }

    /**
     * Prints the group's description, then its dataset name and backup version if protection info
     * is present. For each snap point it then prints the snapshot paths and the storage component
     * trees, each list one level deeper.
     */
    @CliCommand(command = "snap", subCommand = "show")
    public void showSnapPointGroup(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        SnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, SnapPointGroupArtifact.class);
        // The inspector turns the opaque artifact into display info; nothing is changed or saved.
        SnapPointGroupInfo snapPointGroupInfo = snapFileArtifactInspector.inspectSnapPointGroup(snapPointGroupArtifact);
        println("Description:");
        pushIndent();
        {
            println(Utils.nullSafeString(snapPointGroupInfo.getDescription()));
        }
        popIndent();
        if (snapPointGroupInfo.getProtectionInfo() != null) {
            println("Dataset:");
            pushIndent();
            {
                println(Utils.nullSafeString(snapPointGroupInfo.getProtectionInfo().getDatasetName()));
            }
            popIndent();
            println("Backup Version:");
            pushIndent();
            {
                println(Utils.nullSafeString(snapPointGroupInfo.getProtectionInfo().getBackupVersion()));
            }
            popIndent();
        }
        // Each snap point opens one indent level and each of its lists a second, so snapshot paths
        // print four spaces deeper than their "SnapPoint:" heading.
        for (SnapPointInfo snapPointInfo : snapPointGroupInfo.getSnapPointInfos()) {
            println("SnapPoint:");
            pushIndent();
            {
                println("Snapshots:");
                pushIndent();
                {
                    for (SnapshotInfo snapshot : snapPointInfo.getSnapshots()) {
                        println(snapshot.getAbsolutePath());
                    }
                }
                popIndent();
                println("Storage Components:");
                pushIndent();
                {
                    for (StorageComponentInfo storageComponentInfo : snapPointInfo.getStorageComponentInfos()) {
                        printStorageComponent(storageComponentInfo);
                    }
                }
                popIndent();
            }
            popIndent();
        }
    }

    /**
     * Merges every snap point of the source group into the destination group. It saves the result
     * under the destination key and then deletes the source key. A source with three snap points
     * starts three append operations in sequence, each fed the artifact returned by the one
     * before. If any append yields null, the remaining snap points are skipped, nothing is saved
     * or deleted, and exit code becomes 1.
     */
    @CliCommand(command = "snap", subCommand = "append")
    public String appendSnapPointToSnapPointGroup(@CliParameter(option = "src-artifact", validators = {NOT_NULL}) String sourceArtifactKey,
                                                  @CliParameter(option = "dest-artifact", validators = {NOT_NULL}) String destinationArtifactKey) {
        SnapPointGroupArtifact destinationSnapPointGroupArtifact = artifactRepository.lookup(destinationArtifactKey, SnapPointGroupArtifact.class);
        // The destination payload is deserialized only to learn whether it is protected. The
        // source payload is deserialized for its snap points.
        SnapPointGroup destinationSnapPointGroup = (SnapPointGroup) objectSerializer.read(destinationSnapPointGroupArtifact.getOpaque());
        SnapPointGroupArtifact sourceSnapPointGroupArtifact = artifactRepository.lookup(sourceArtifactKey, SnapPointGroupArtifact.class);
        SnapPointGroup sourceSnapPointGroup = (SnapPointGroup) objectSerializer.read(sourceSnapPointGroupArtifact.getOpaque());
        // Rewrapping the same payload as ProtectedSnapPointGroupArtifact makes the helper's
        // instanceof test choose the append-and-protect operation for a protected destination.
        if (destinationSnapPointGroup instanceof ProtectedSnapPointGroup) {
            destinationSnapPointGroupArtifact = new ProtectedSnapPointGroupArtifact(destinationSnapPointGroupArtifact.getOpaque());
        }


        // Each snap point is serialized on its own into a fresh SnapPointArtifact, so it can be
        // appended singly.
        for (SnapPoint snapPoint : sourceSnapPointGroup.getSnapPoints()) {

            // Once an append has returned null the destination stays null, so no further snap
            // points are attempted.
            if (destinationSnapPointGroupArtifact != null) {
                destinationSnapPointGroupArtifact = appendSnapPointToSnapPointGroup(destinationSnapPointGroupArtifact, new SnapPointArtifact(objectSerializer.write(snapPoint)));
            }
        }


        if (destinationSnapPointGroupArtifact != null) {
            // The two-argument save overwrites the entry under the existing destination key, so
            // the key users already hold remains valid.
            artifactRepository.save(destinationArtifactKey, destinationSnapPointGroupArtifact);
            println("ARTIFACT: " + destinationArtifactKey);
            logger.internal("ARTIFACT: %s\n", destinationArtifactKey);
            // The source key is removed only after the destination has been saved. A failure
            // earlier leaves both entries in the repository.
            artifactRepository.delete(sourceArtifactKey);
            return destinationArtifactKey;
        } else {
            println("Failed ");
            exitCode = 1;
            return null;
        }
    }

    /**
     * Appends one snap point and waits for the operation, using appendSnapPointAndProtect for a
     * protected artifact and plain appendSnapPoint otherwise. It returns whatever artifact the
     * final result carries, without checking the state; the caller treats null as failure.
     */
    private SnapPointGroupArtifact appendSnapPointToSnapPointGroup(SnapPointGroupArtifact destinationSnapPointGroupArtifact, SnapPointArtifact snapPointArtifact) {
        if (destinationSnapPointGroupArtifact instanceof ProtectedSnapPointGroupArtifact) {
            OperationStartResult startResult = snapFile.appendSnapPointAndProtect((ProtectedSnapPointGroupArtifact) destinationSnapPointGroupArtifact, snapPointArtifact);
            ProtectedSnapPointGroupResult appendSnapPointAndProtectResult;
            do {
                Utils.sleep(500);
                appendSnapPointAndProtectResult = snapFile.getAppendSnapPointAndProtectResult(startResult.getId());
            } while (appendSnapPointAndProtectResult.getState() == RUNNING);
            return appendSnapPointAndProtectResult.getProtectedSnapPointGroupArtifact();
        } else {
            OperationStartResult startResult = snapFile.appendSnapPoint(destinationSnapPointGroupArtifact, snapPointArtifact);
            SnapPointGroupResult appendSnapPointResult;
            do {
                Utils.sleep(500);
                appendSnapPointResult = snapFile.getAppendSnapPointResult(startResult.getId());
            } while (appendSnapPointResult.getState() == RUNNING);
            return appendSnapPointResult.getSnapPointGroupArtifact();

        }
    }

    /**
     * Protects a stored group in the named dataset with the given retention class. The returned
     * protected artifact replaces the unprotected one under the same key. Later commands that look
     * up ProtectedSnapPointGroupArtifact by that key, such as unprotect, restore-secondary,
     * create-secondary and the backup queries, then get the protected form.
     */
    @CliCommand(command = "snap", subCommand = "protect")
    public String protectSnapPointGroup(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName,
                                        @CliParameter(option = "retention-class", validators = {NOT_NULL}, enumTransformer = LowerCaseCliEnumTransformer.class) RetentionType retentionClass,
                                        @CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        SnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, SnapPointGroupArtifact.class);
        OperationStartResult startResult = snapFile.protectSnapPointGroup(datasetName, retentionClass, snapPointGroupArtifact);
        ProtectedSnapPointGroupResult protectSnapPointGroupResult;
        do {
            Utils.sleep(500);
            protectSnapPointGroupResult = snapFile.getProtectSnapPointGroupResult(startResult.getId());
        } while (protectSnapPointGroupResult.getState() == RUNNING);
        // Success is judged by the presence of the protected artifact, not by the final state
        // value.
        ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact = protectSnapPointGroupResult.getProtectedSnapPointGroupArtifact();
        if (protectedSnapPointGroupArtifact != null) {
            artifactRepository.save(artifactKey, protectedSnapPointGroupArtifact);
            println("ARTIFACT: " + artifactKey);
            logger.internal("ARTIFACT: %s\n", artifactKey);
            return artifactKey;
        } else {
            println("Failed ");
            exitCode = 1;
            return null;
        }
    }

    /**
     * Deletes backups of a protected group either by one backup copy id or by a delete scope. Only
     * a scope of ALL also removes the repository key; deleting by copy id or by any other scope
     * leaves the artifact stored.
     */
    @CliCommand(command = "snap", subCommand = "unprotect")
    public void unprotectProtectedSnapPointGroup(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey,
                                                 @CliParameter(option = "copy-id") Integer backupCopyId,
                                                 @CliParameter(option = "scope", enumTransformer = LowerCaseCliEnumTransformer.class) DeleteScope deleteScope) {
        // Exactly one of copy-id and scope must be given, and the check runs before any lookup.
        // For example, -copy-id 2 alone passes, while -copy-id 2 together with any -scope, or
        // neither option, throws IllegalArgumentException.
        if (!((backupCopyId == null && deleteScope != null) || (backupCopyId != null && deleteScope == null))) {
            throw new IllegalArgumentException("You must specify either -copy-id or -scope (not both)");
        }
        ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact = artifactRepository.lookup(artifactKey, ProtectedSnapPointGroupArtifact.class);
        if (backupCopyId != null) {
            snapFile.deleteProtectedSnapPointGroupById(protectedSnapPointGroupArtifact, backupCopyId);
        } else {
            snapFile.deleteProtectedSnapPointGroupByScope(protectedSnapPointGroupArtifact, deleteScope);
            if (DeleteScope.ALL.equals(deleteScope)) {
                artifactRepository.delete(artifactKey);
            }
        }
    }

    /**
     * Passes the dataset name and the optional description and application details straight to the
     * management controller. No artifact or polling is involved.
     */
    @CliCommand(command = "dataset", subCommand = "create")
    public void createDataset(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName,
                              @CliParameter(option = "description") String datasetDescription,
                              @CliParameter(option = "application") String applicationName,
                              @CliParameter(option = "application-server") String applicationServerName,
                              @CliParameter(option = "application-version") String applicationVersion) {
        snapDriveDatasetManagementController.createDataset(datasetName, datasetDescription, applicationName, applicationServerName, applicationVersion);
    }

    /**
     * Starts a dataset sync for the named dataset and file set and waits for it. Nothing is
     * printed; a final state other than COMPLETE shows only as exit code 1.
     */
    @CliCommand(command = "dataset", subCommand = "sync")
    public void syncDataset(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName,
                            @CliParameter(option = "file", validators = {NOT_NULL}) String[] files) {
        OperationStartResult startResult = snapFile.syncDataset(datasetName, new HashSet<String>(Arrays.asList(files)));
        OperationResult syncDatasetResult;
        do {
            Utils.sleep(500);
            syncDatasetResult = snapFile.getSyncDatasetResult(startResult.getId());
        } while (syncDatasetResult.getState() == RUNNING);
        if (syncDatasetResult.getState() != COMPLETE) {
            exitCode = 1;
        }
    }

    @CliCommand(command = "dataset", subCommand = "delete")
    public void deleteDataset(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName) {
        snapDriveDatasetManagementController.deleteDataset(datasetName);
    }

    @CliCommand(command = "dataset", subCommand = "get-conformance")
    public void getDatasetConformanceStatus(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName) {
        ConformanceStatus datasetConformanceStatus = snapDriveDatasetManagementController.getDatasetConformanceStatus(datasetName);
        println("Conformance: " + datasetConformanceStatus.value());
    }

    @CliCommand(command = "dataset", subCommand = "get-protection-policy")
    public void getDatasetProtectionPolicy(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName) {
        String datasetProtectionPolicy = snapDriveDatasetManagementController.getDatasetProtectionPolicy(datasetName);
        println("Protection Policy: " + datasetProtectionPolicy);
    }

    @CliCommand(command = "dataset", subCommand = "set-protection-policy")
    public void setDatasetProtectionPolicy(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName,
                                           @CliParameter(option = "protection-policy", validators = {NOT_NULL}) String protectionPolicyName) {
        snapDriveDatasetManagementController.setDatasetProtectionPolicy(datasetName, protectionPolicyName);
    }

    /**
     * Reports the transfer status of a protected group's backup. The dataset name and backup
     * version live inside the artifact's serialized payload, so that payload is deserialized
     * first.
     */
    @CliCommand(command = "dataset", subCommand = "get-transfer-status")
    public void getBackupTransferStatus(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ProtectedSnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, ProtectedSnapPointGroupArtifact.class);
        // The payload must deserialize to ProtectedSnapPointGroup; anything else fails the cast
        // with ClassCastException.
        ProtectedSnapPointGroup protectedSnapPointGroup = (ProtectedSnapPointGroup) objectSerializer.read(snapPointGroupArtifact.getOpaque());
        TransferStatus backupTransferStatus = snapDriveDatasetSnapshotController.getBackupTransferStatus(protectedSnapPointGroup.getDatasetName(),
                protectedSnapPointGroup.getBackupVersion());
        println("Transfer Status: " + backupTransferStatus.value());
    }

    /**
     * Lists each location holding a copy of the protected group's backup, found by the dataset
     * name and backup version in its payload.
     */
    @CliCommand(command = "dataset", subCommand = "get-backup-locations")
    public void getBackupLocations(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ProtectedSnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, ProtectedSnapPointGroupArtifact.class);
        ProtectedSnapPointGroup protectedSnapPointGroup = (ProtectedSnapPointGroup) objectSerializer.read(snapPointGroupArtifact.getOpaque());
        List<BackupLocation> backupLocations = snapDriveDatasetSnapshotController.getBackupLocations(protectedSnapPointGroup.getDatasetName(),
                protectedSnapPointGroup.getBackupVersion());
        for (BackupLocation backupLocation : backupLocations) {
            // A copy with id 3 on node n1 prints as "Location: copy-id=3 node=n1"; an empty list
            // prints nothing at all.
            printfln("Location: copy-id=%s node=%s", backupLocation.getBackupCopyId(), backupLocation.getNodeName());
        }
    }

    /**
     * Changes the retention class of an existing backup, located the same way as the other backup
     * queries from the dataset name and backup version in the artifact payload.
     */
    @CliCommand(command = "dataset", subCommand = "set-retention-class")
    public void setBackupRetentionClass(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey,
                                        @CliParameter(option = "retention-class", validators = {NOT_NULL}, enumTransformer = LowerCaseCliEnumTransformer.class) RetentionType retentionClass) {
        ProtectedSnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, ProtectedSnapPointGroupArtifact.class);
        ProtectedSnapPointGroup protectedSnapPointGroup = (ProtectedSnapPointGroup) objectSerializer.read(snapPointGroupArtifact.getOpaque());
        snapDriveDatasetSnapshotController.setBackupRetentionClass(protectedSnapPointGroup.getDatasetName(),
                protectedSnapPointGroup.getBackupVersion(),
                retentionClass);
    }

    /**
     * Prints each protection policy name one level below a heading; an empty list prints only the
     * heading.
     */
    @CliCommand(command = "dataset", subCommand = "list-protection-policies")
    public void listProtectionPolicies() {
        List<String> protectionPolicyNames = snapDriveDatasetManagementController.getProtectionPolicyNames();
        println("Protection Policies:");
        pushIndent();
        {
            for (String protectionPolicyName : protectionPolicyNames) {
                println(protectionPolicyName);
            }
        }
        popIndent();
    }

    /**
     * Fetches the dataset's metadata map and writes it as a Java properties file. Any IOException
     * from writing reaches the caller.
     */
    @CliCommand(command = "dataset", subCommand = "get-metadata")
    public void getDatasetMetadata(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName,
                                   @CliParameter(option = "output-file", validators = {NOT_NULL}) String outputFileName) throws IOException {
        Map<String, String> metadata = snapDriveDatasetManagementController.getDatasetMetadata(datasetName);
        writeMetadata(outputFileName, datasetName, metadata);
    }

    /**
     * Loads a properties file into a map and hands it to the controller as the dataset's metadata.
     * A read failure throws before the controller is called.
     */
    @CliCommand(command = "dataset", subCommand = "set-metadata")
    public void setDatasetMetadata(@CliParameter(option = "dataset", validators = {NOT_NULL}) String datasetName,
                                   @CliParameter(option = "input-file", validators = {NOT_NULL}) String inputFileName) throws IOException {
        Map<String, String> metadata = readMetadata(inputFileName);
        snapDriveDatasetManagementController.setDatasetMetadata(datasetName, metadata);
    }

    /**
     * Stores the map as a properties file whose header comment names the dataset. Properties is a
     * Hashtable, so a null key or value in the map makes putAll throw NullPointerException before
     * any file is opened. Errors from opening or storing propagate; errors while closing are
     * ignored.
     */
    private void writeMetadata(String outputFileName, String datasetName, Map<String, String> metadata) throws IOException {
        Properties properties = new Properties();
        properties.putAll(metadata);
        OutputStream outputStream = null;
        try {
            println("Writing metadata to: " + outputFileName);
            // The stream is buffered, so data may reach the file only when it is closed in the
            // finally block.
            outputStream = new BufferedOutputStream(new FileOutputStream(outputFileName));
            properties.store(outputStream, "Metadata for dataset: " + datasetName);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // close failures are ignored
                }
            }
        }
    }

    /**
     * Loads a properties file and copies every entry into a String map. A missing file throws
     * FileNotFoundException before anything is read. The casts hold for a freshly loaded file
     * because Properties.load only stores strings.
     */
    private Map<String, String> readMetadata(String inputFileName) throws IOException {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            println("Reading metadata from: " + inputFileName);
            inputStream = new BufferedInputStream(new FileInputStream(inputFileName));
            properties.load(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // close failures are ignored
                }
            }
        }
        Map<String, String> metadata = new HashMap<String, String>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            metadata.put((String) entry.getKey(), (String) entry.getValue());
        }
        return metadata;
    }

    /**
     * Restores files from a stored snap point group on primary storage, or with -plan only
     * computes the plan. It takes the same inputs as discover restorability, with the same
     * spec-file handling and FALLBACK default. A plan, or one recovered from a RestoreError, is
     * printed only in plan mode; in every mode any final state other than COMPLETE sets exit code
     * 1.
     */
    @CliCommand(command = "snap", subCommand = "restore-primary")
    public void restoreFromPrimary(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey,
                                   @CliParameter(option = "file", validators = {NOT_NULL}) String[] files,
                                   @CliParameter(option = "revertible-file") String[] revertibleFiles,
                                   @CliParameter(option = "non-revertible-file") String[] nonRevertibleFiles,
                                   @CliParameter(option = "spec") String specFileName,
                                   @CliParameter(option = "vbsr", enumTransformer = LowerCaseCliEnumTransformer.class) VolumeRestoreMode volumeRestoreMode,
                                   @CliParameter(option = "override", enumTransformer = LowerCaseCliEnumTransformer.class) RestoreMechanismOverrideMode restoreMechanismOverrideMode,
                                   @CliParameter(option = "vol-override") String[] volumeRestoreOverrides,
                                   @CliParameter(option = "lun-override") String[] lunRestoreOverrides,
                                   @CliParameter(option = "plan") boolean planOnly) {
        SnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, SnapPointGroupArtifact.class);
        RestoreSpecification restoreSpecification = null;
        if (!StringUtils.isEmpty(specFileName)) {
            try {
                String restoreSpecXMLFragment = FileUtils.readFileToString(new File(specFileName));
                restoreSpecification = restoreSpecificationSerializer.read(restoreSpecXMLFragment);
            } catch (IOException e) {
                String errorMessage = "Unable to read file \"" + specFileName + "\".  Reason: " + e.getLocalizedMessage();
                logger.internal(errorMessage);
                println(errorMessage);
                println("Failed ");
                exitCode = 1;
                return;
            }
        }
        RestoreOverrides overrides = new RestoreOverrides(restoreMechanismOverrideMode, volumeRestoreOverrides, lunRestoreOverrides);
        OperationStartResult startResult = snapFile.restoreFromPrimary(
                snapPointGroupArtifact,
                new HashSet<String>(Arrays.asList(files)),
                new HashSet<String>(Arrays.asList(revertibleFiles)),
                new HashSet<String>(Arrays.asList(nonRevertibleFiles)),
                volumeRestoreMode == null ? VolumeRestoreMode.FALLBACK : volumeRestoreMode,
                overrides,
                restoreSpecification,
                planOnly);
        RestoreResult restorePlanResult;
        do {
            Utils.sleep(500);
            restorePlanResult = snapFile.getRestoreFromPrimaryResult(startResult.getId());
        } while (restorePlanResult.getState() == RUNNING);
        // An actual restore prints no plan. Unlike discover restorability, success here is judged
        // by the final state even when a plan was produced.
        if (planOnly) {
            if (restorePlanResult.getRestorePlan() != null) {
                printRestorePlan(restorePlanResult.getRestorePlan());
            } else if (restorePlanResult.getClientAccessibleError() != null && restorePlanResult.getClientAccessibleError() instanceof RestoreError) {
                RestoreError restoreError = (RestoreError) restorePlanResult.getClientAccessibleError();
                if (restoreError.getRestorePlan() != null) {
                    printRestorePlan(restoreError.getRestorePlan());
                }
            }
        }
        if (restorePlanResult.getState() != COMPLETE) {
            exitCode = 1;
        }
    }

    /**
     * Restores files from a backup copy of a protected group, or with -plan only plans it. The
     * -override flag is a plain switch: set, it means LUN override mode, otherwise NONE. Volume
     * overrides are passed as null because this command accepts only LUN overrides. The copy id
     * and temporary primary volume are handed to SnapFile as given.
     */
    @CliCommand(command = "snap", subCommand = "restore-secondary")
    public void restoreFromSecondary(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey,
                                     @CliParameter(option = "file", validators = {NOT_NULL}) String[] files,
                                     @CliParameter(option = "revertible-file") String[] revertibleFiles,
                                     @CliParameter(option = "non-revertible-file") String[] nonRevertibleFiles,
                                     @CliParameter(option = "override") boolean overrideLunRestoreMechanismRequirements,
                                     @CliParameter(option = "lun-override") String[] lunRestoreOverrides,
                                     @CliParameter(option = "spec") String specFileName,
                                     @CliParameter(option = "copy-id", validators = NUMERIC) Integer backupCopyId,
                                     @CliParameter(option = "temp-volume") String tempVolumeOnPrimary,
                                     @CliParameter(option = "plan") boolean planOnly) {
        ProtectedSnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, ProtectedSnapPointGroupArtifact.class);
        RestoreSpecification restoreSpecification = null;
        if (!StringUtils.isEmpty(specFileName)) {
            try {
                String restoreSpecXMLFragment = FileUtils.readFileToString(new File(specFileName));
                restoreSpecification = restoreSpecificationSerializer.read(restoreSpecXMLFragment);
            } catch (IOException e) {
                String errorMessage = "Unable to read file \"" + specFileName + "\".  Reason: " + e.getLocalizedMessage();
                logger.internal(errorMessage);
                println(errorMessage);
                println("Failed ");
                exitCode = 1;
                return;
            }
        }
        // For example, -override with -lun-override x gives mode LUN with LUN list [x]; without
        // -override the mode is NONE with the same list.
        RestoreOverrides overrides = new RestoreOverrides(
                overrideLunRestoreMechanismRequirements ? RestoreMechanismOverrideMode.LUN : RestoreMechanismOverrideMode.NONE,
                null, lunRestoreOverrides);
        OperationStartResult startResult = snapFile.restoreFromSecondary(
                snapPointGroupArtifact,
                new HashSet<String>(Arrays.asList(files)),
                new HashSet<String>(Arrays.asList(revertibleFiles)),
                new HashSet<String>(Arrays.asList(nonRevertibleFiles)),
                overrides,
                restoreSpecification,
                backupCopyId,
                tempVolumeOnPrimary,
                planOnly);
        RestoreResult restorePlanResult;
        do {
            Utils.sleep(500);
            restorePlanResult = snapFile.getRestoreFromSecondaryResult(startResult.getId());
        } while (restorePlanResult.getState() == RUNNING);
        if (planOnly) {
            if (restorePlanResult.getRestorePlan() != null) {
                printRestorePlan(restorePlanResult.getRestorePlan());
            } else if (restorePlanResult.getClientAccessibleError() != null && restorePlanResult.getClientAccessibleError() instanceof RestoreError) {
                RestoreError restoreError = (RestoreError) restorePlanResult.getClientAccessibleError();
                if (restoreError.getRestorePlan() != null) {
                    printRestorePlan(restoreError.getRestorePlan());
                }
            }
        }
        if (restorePlanResult.getState() != COMPLETE) {
            exitCode = 1;
        }
    }

    /**
     * Renders the plan with the application config bundle and prints it as one string. println
     * adds the current indent only before the first line of that string.
     */
    private void printRestorePlan(RestorePlan restorePlan) {
        println(new RestorePlanRenderer(restorePlan, configBundle).renderPreviewRestorePlan(true));
    }

    /**
     * Connects a stored snap point group's snapshots from primary storage for the given files.
     * Space reservation defaults to INHERIT, and an optional XML mapping file supplies connect
     * mappings. On success the resulting mappings are printed, and a new connection artifact is
     * saved under a fresh key that is printed, logged and returned; otherwise exit code 1 and
     * null.
     */
    @CliCommand(command = "connection", subCommand = "create-primary")
    public String connectFromPrimary(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey,
                                     @CliParameter(option = "file", validators = {NOT_NULL}) String[] files,
                                     @CliParameter(option = "reserve", enumTransformer = LowerCaseCliEnumTransformer.class) SpaceReservation spaceReservation,
                                     @CliParameter(option = "mapping")String connectMapping, @CliParameter(option = "nopersist") boolean noPersist) {
        if (spaceReservation == null) {
            spaceReservation = SpaceReservation.INHERIT;
        }
        SnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, SnapPointGroupArtifact.class);

        ConnectMappings connectMappings = null;
        // An unreadable mapping file stops the command before connecting: the reason is printed
        // and logged, the exit code becomes 1 and null is returned.
        if (!StringUtils.isEmpty(connectMapping)) {
            try {
                String connectMappingsXMLFragment = FileUtils.readFileToString(new File(connectMapping));
                connectMappings = connectMappingsSerializer.read(connectMappingsXMLFragment);
            } catch (IOException e) {
                String errorMessage = "Unable to read file \"" + connectMapping + "\".  Reason: " + e.getLocalizedMessage();
                logger.internal(errorMessage);
                println(errorMessage);
                println("Failed ");
                exitCode = 1;
                return null;
            }
        }
        // The CLI exposes only the negative flag, so omitting -nopersist requests a persistent
        // connection.
        boolean persist = !noPersist;
        OperationStartResult startResult = snapFile.connectFromPrimary(snapPointGroupArtifact, new HashSet<String>(Arrays.asList(files)), spaceReservation, connectMappings, persist);
        ConnectResult connectResult;
        do {
            Utils.sleep(500);
            connectResult = snapFile.getConnectFromPrimaryResult(startResult.getId());
        } while (connectResult.getState() == RUNNING);
        ConnectionArtifact connectArtifact = connectResult.getConnectionArtifact();
        // Success is judged by the presence of a connection artifact. The printed mappings come
        // from the result, not from the mapping file.
        if (connectArtifact != null) {
            printConnectMappings(connectResult.getConnectMappings());
            String key = artifactRepository.save(connectArtifact);
            println("ARTIFACT: " + key);
            logger.internal("ARTIFACT: %s\n", key);
            return key;
        } else {
            println("Failed ");
            exitCode = 1;
            return null;
        }
    }

    /**
     * Connects from a backup copy of a protected group, chosen by -copy-id, otherwise following
     * create-primary step for step. Here a missing -reserve is passed to SnapFile as null rather
     * than being set to INHERIT.
     */
    @CliCommand(command = "connection", subCommand = "create-secondary")
    public String connectFromSecondary(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey,
                                       @CliParameter(option = "file", validators = {NOT_NULL}) String[] files,
                                       @CliParameter(option = "reserve", enumTransformer = LowerCaseCliEnumTransformer.class) SpaceReservation spaceReservation,
                                       @CliParameter(option = "mapping")String connectMapping,
                                       @CliParameter(option = "copy-id", validators = NUMERIC) Integer backupCopyId,
                                       @CliParameter(option = "nopersist") boolean noPersist) {
        ProtectedSnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, ProtectedSnapPointGroupArtifact.class);

        ConnectMappings connectMappings = null;
        if (!StringUtils.isEmpty(connectMapping)) {
            try {
                String connectMappingsXMLFragment = FileUtils.readFileToString(new File(connectMapping));
                connectMappings = connectMappingsSerializer.read(connectMappingsXMLFragment);
            } catch (IOException e) {
                String errorMessage = "Unable to read file \"" + connectMapping + "\".  Reason: " + e.getLocalizedMessage();
                logger.internal(errorMessage);
                println(errorMessage);
                println("Failed ");
                exitCode = 1;
                return null;
            }
        }
        boolean persist = !noPersist;
        OperationStartResult startResult = snapFile.connectFromSecondary(snapPointGroupArtifact, new HashSet<String>(Arrays.asList(files)), spaceReservation, connectMappings, backupCopyId, persist);
        ConnectResult connectResult;
        do {
            Utils.sleep(500);
            connectResult = snapFile.getConnectFromSecondaryResult(startResult.getId());
        } while (connectResult.getState() == RUNNING);
        ConnectionArtifact connectArtifact = connectResult.getConnectionArtifact();
        if (connectArtifact != null) {
            printConnectMappings(connectResult.getConnectMappings());
            String key = artifactRepository.save(connectArtifact);
            println("ARTIFACT: " + key);
            logger.internal("ARTIFACT: %s\n", key);
            return key;
        } else {
            println("Failed ");
            exitCode = 1;
            return null;
        }
    }

    /**
     * Prints each mapping as "source => destination" one level below a heading. The mappings
     * object must be non-null, since its list is iterated directly.
     */
    private void printConnectMappings(ConnectMappings connectMappings) {
        println("Mappings: ");
        pushIndent();
        {
            for (Mapping mapping : connectMappings.getMapping()) {
                printfln("%s => %s", mapping.getSource(), mapping.getDestination());
            }
        }
        popIndent();
    }

    /**
     * Disconnects a stored connection. The key is deleted only after COMPLETE; on any other final
     * state it stays stored for another attempt, and exit code becomes 1.
     */
    @CliCommand(command = "connection", subCommand = "delete")
    public void disconnect(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ConnectionArtifact connectionArtifact = artifactRepository.lookup(artifactKey, ConnectionArtifact.class);
        OperationStartResult startResult = snapFile.disconnect(connectionArtifact);
        OperationResult disconnectResult;
        do {
            Utils.sleep(500);
            disconnectResult = snapFile.getDisconnectResult(startResult.getId());
        } while (disconnectResult.getState() == RUNNING);
        if (disconnectResult.getState() == COMPLETE) {
            artifactRepository.delete(artifactKey);
        } else {
            exitCode = 1;
        }
    }

    /**
     * Prints a stored connection's details. The backup copy id appears only for connections not
     * made from primary. Each map entry pairs a source component, the key, with the component
     * connected from it, the value; the value is printed with a "Connected From" suffix naming the
     * key.
     */
    @CliCommand(command = "connection", subCommand = "show")
    public void showConnection(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ConnectionArtifact connectArtifact = artifactRepository.lookup(artifactKey, ConnectionArtifact.class);
        ConnectionInfo connectionInfo = snapFileArtifactInspector.inspectConnection(connectArtifact);
        println("Connection:");
        pushIndent();
        {
            if (!connectionInfo.isFromPrimary()) {
                println("Backup copy id:");
                pushIndent();
                // The copy id is dereferenced directly, so a connection that is not from primary
                // must carry one.
                println(connectionInfo.getBackupCopyId().toString());
                popIndent();
            }
            println("Storage Components:");
            pushIndent();
            for (Map.Entry<StorageComponentInfo, StorageComponentInfo> storageComponentInfoEntry : connectionInfo.getStorageComponentInfos().entrySet()) {
                printStorageComponent(storageComponentInfoEntry.getValue(), storageComponentInfoEntry.getKey());
            }
            popIndent();
        }
        popIndent();
    }

    /**
     * Logs an AutoSupport event with the given application, category, id, message and level. With
     * -artifact the operation goes through the stored snap point group; without it, SnapFile uses
     * its discovery variant. The file name is passed in both cases. COMPLETE prints the storage
     * system name; any other final state sets exit code 1.
     */
    @CliCommand(command = "admin", subCommand = "log-auto-support")
    public void logAutoSupport(@CliParameter(option = "file", validators = {NOT_NULL}) String fileName,
                               @CliParameter(option = "artifact") String artifactKey,
                               @CliParameter(option = "app-name", validators = {NOT_NULL}) String applicationName,
                               @CliParameter(option = "app-version") String applicationVersion,
                               @CliParameter(option = "category") String eventCategory,
                               @CliParameter(option = "id") Integer eventId,
                               @CliParameter(option = "message", validators = {NOT_NULL}) String eventDescription,
                               @CliParameter(option = "log-level", enumTransformer = LowerCaseCliEnumTransformer.class, validators = {NOT_NULL}) AutoSupportLogLevel logLevel,
                               @CliParameter(option = "generate-asup-message") Boolean generateAsupMessage) {
        OperationStartResult startResult;
        // Only a null key selects discovery; an empty string still triggers a repository lookup.
        if (artifactKey != null) {
            SnapPointGroupArtifact snapPointGroupArtifact = artifactRepository.lookup(artifactKey, SnapPointGroupArtifact.class);
            startResult = snapFile.logAutoSupportViaSnapPointGroup(fileName, snapPointGroupArtifact, applicationName, applicationVersion, eventCategory, eventId, eventDescription, logLevel, generateAsupMessage);
        } else {
            startResult = snapFile.logAutoSupportViaDiscovery(fileName, applicationName, applicationVersion, eventCategory, eventId, eventDescription, logLevel, generateAsupMessage);
        }
        LogAutoSupportResult logAutoSupportResult;
        do {
            Utils.sleep(500);
            logAutoSupportResult = snapFile.getLogAutoSupportResult(startResult.getId());
        } while (logAutoSupportResult.getState() == RUNNING);
        if (logAutoSupportResult.getState() == COMPLETE) {
            println("ASUP message logged to storage system " + logAutoSupportResult.getStorageSystemName());
        } else {
            exitCode = 1;
        }
    }

    /**
     * Starts a clone split on a stored connection, logs the job id from the start output and
     * returns the result object. The -jobid commands below take a job id such as this one. No exit
     * code is set here, whatever the final state.
     */
    @CliCommand(command = "clone", subCommand = "split")
    public CloneSplitStartResult splitClone(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ConnectionArtifact connectionArtifact =  artifactRepository.lookup(artifactKey, ConnectionArtifact.class);
        OperationStartResult operationStartResult = snapFile.cloneSplitStart(connectionArtifact);
        CloneSplitStartResult cloneSplitStartResult;
        do {
            Utils.sleep(500);
            cloneSplitStartResult = snapFile.getCloneSplitStartResult(operationStartResult.getId());
        } while (cloneSplitStartResult.getState() == RUNNING);
        // The start output must be present, because the job id is read from it without a check.
        logger.info(MsgKey.CLONESPLIT_JOB_ID, cloneSplitStartResult.getCloneSplitStartOutput().getJobId());
        return cloneSplitStartResult;
    }

    /**
     * Finds the clone type of a stored connection, logs it and returns the result object; nothing
     * is printed or saved.
     */
    @CliCommand(command = "clone", subCommand = "findtype")
    public CloneTypeResult findCloneType(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ConnectionArtifact connectionArtifact =  artifactRepository.lookup(artifactKey, ConnectionArtifact.class);
        OperationStartResult operationStartResult = snapFile.findCloneType(connectionArtifact);
        CloneTypeResult cloneTypeResult;
        do {
            Utils.sleep(500);
            cloneTypeResult = snapFile.getFindCloneTypeResult(operationStartResult.getId());
        } while (cloneTypeResult.getState() == RUNNING);
        logger.info(MsgKey.CLONESPLIT_CLONE_TYPE, cloneTypeResult.getCloneType());
        return cloneTypeResult;
    }

    /**
     * Estimates a clone split for a stored connection and logs the available space from the
     * consolidated estimate. The chained getters require the result to carry estimate output.
     */
    @CliCommand(command = "clone", subCommand = "splitestimate")
    public CloneSplitEstimateResult estimateClone(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ConnectionArtifact connectionArtifact =  artifactRepository.lookup(artifactKey, ConnectionArtifact.class);
        OperationStartResult operationStartResult = snapFile.cloneSplitEstimate(connectionArtifact);
        CloneSplitEstimateResult cloneSplitEstimateResult;
        do {
            Utils.sleep(500);
            cloneSplitEstimateResult = snapFile.getCloneSplitEstimateResult(operationStartResult.getId());
        } while (cloneSplitEstimateResult.getState() == RUNNING);
        logger.info(MsgKey.CLONESPLIT_AVAILABLE_SPACE, cloneSplitEstimateResult.getCloneSplitEstimateOutput().getConsolidatedSplitEstimateResult().getAvailableSpace());
        return cloneSplitEstimateResult;
    }

    /**
     * Runs one status query for a clone split job and logs its split percentage and job status.
     * Each call reports a single point in time, so following a running split means repeating the
     * command.
     */
    @CliCommand(command = "clone", subCommand = "splitstatus")
    public CloneSplitStatusResult cloneSplitStatus(@CliParameter(option = "jobid", validators = {NOT_NULL}) String jobId) {
        OperationStartResult operationStartResult = snapFile.cloneSplitStatus(jobId);
        CloneSplitStatusResult cloneSplitStatusResult;
        do {
            Utils.sleep(500);
            cloneSplitStatusResult = snapFile.getCloneSplitStatusResult(operationStartResult.getId());
        } while (cloneSplitStatusResult.getState() == RUNNING);
        logger.info(MsgKey.CLONESPLIT_SPLIT_PERCENTAGE, cloneSplitStatusResult.getCloneSplitStatusOutput().getStatus());
        logger.info(MsgKey.CLONESPLIT_STATUS, cloneSplitStatusResult.getCloneSplitStatusOutput().getJobStatus());
        return cloneSplitStatusResult;
    }

    /**
     * Fetches the final outcome of a clone split job, logs its overall result and returns the
     * result object.
     */
    @CliCommand(command = "clone", subCommand = "splitfinal")
    public CloneSplitFinalResult cloneSplitFinal(@CliParameter(option = "jobid", validators = {NOT_NULL}) String jobId) {
        OperationStartResult operationStartResult = snapFile.cloneSplitFinal(jobId);
        CloneSplitFinalResult cloneSplitFinalResult;
        do {
            Utils.sleep(500);
            cloneSplitFinalResult = snapFile.getCloneSplitFinalResult(operationStartResult.getId());
        } while (cloneSplitFinalResult.getState() == RUNNING);
        logger.info(MsgKey.CLONESPLIT_OVERALL_RESULT, cloneSplitFinalResult.getCloneSplitFinalOutput().getOverallResult());
        return cloneSplitFinalResult;
    }

    /**
     * Stops a clone split job, logs the overall stop status and returns the result object.
     */
    @CliCommand(command = "clone", subCommand = "splitstop")
    public CloneSplitStopResult stopCloneSplit(@CliParameter(option = "jobid", validators = {NOT_NULL}) String jobId) {
        OperationStartResult operationStartResult = snapFile.cloneSplitStop(jobId);
        CloneSplitStopResult cloneSplitStopResult;
        do {
            Utils.sleep(500);
            cloneSplitStopResult = snapFile.getCloneSplitStopResult(operationStartResult.getId());
        } while (cloneSplitStopResult.getState() == RUNNING);
        logger.info(MsgKey.CLONESPLIT_STOP_STATUS, cloneSplitStopResult.getCloneSplitStopOutput().getOverallStopStatus());
        return cloneSplitStopResult;
    }

    /**
     * Destroys the clone split of a stored connection. As with disconnect, the key is deleted only
     * after COMPLETE and kept, with exit code 1, otherwise.
     */
    @CliCommand(command = "clone", subCommand = "destroysplit")
    public void destroyCloneSplit(@CliParameter(option = "artifact", validators = {NOT_NULL}) String artifactKey) {
        ConnectionArtifact connectionArtifact =  artifactRepository.lookup(artifactKey, ConnectionArtifact.class);
        OperationStartResult operationStartResult = snapFile.cloneSplitDestroy(connectionArtifact);
        OperationResult cloneSplitDestroyResult;
        do {
            Utils.sleep(500);
            cloneSplitDestroyResult = snapFile.getCloneSplitDestroyResult(operationStartResult.getId());
        } while (cloneSplitDestroyResult.getState() == RUNNING);
        if (cloneSplitDestroyResult.getState() == COMPLETE) {
            artifactRepository.delete(artifactKey);
        } else {
            exitCode = 1;
        }
    }


    /**
     * Prints a component tree with no connection source, so no "Connected From" suffix appears.
     */
    private void printStorageComponent(StorageComponentInfo storageComponentInfo) {
        printStorageComponent(storageComponentInfo, null);
    }

    /**
     * Prints one component as "relative-id (type)" with an optional "Connected From" suffix, then
     * recurses into its diskward components one level deeper each. Children are always printed
     * with a null source, so only the top call can show the suffix. For example, at indent "", a
     * component whose child has one child prints three lines at 0, 2 and 4 spaces.
     */
    private void printStorageComponent(StorageComponentInfo storageComponentInfo, StorageComponentInfo sourceStorageComponentInfo) {
        String connectedFrom = "";
        if (sourceStorageComponentInfo != null) {
            connectedFrom = String.format(" - Connected From: %s (%s)", sourceStorageComponentInfo.getAbsoluteIdentifier(), sourceStorageComponentInfo.getType());
        }
        printfln("%s (%s)%s", storageComponentInfo.getRelativeIdentifier(), storageComponentInfo.getType(), connectedFrom);
        for (StorageComponentInfo diskwardComponent : storageComponentInfo.getDiskwardComponents()) {
            // Push and pop wrap each child call, so the indent is restored after every child, even
            // through deep recursion.
            pushIndent();
            {
                printStorageComponent(diskwardComponent, null);
            }
            popIndent();
        }
    }

    private void pushIndent() {
        indent += INDENT_SPACES;
    }

    /**
     * Drops one level from the front; the indent is all spaces, so which end is cut makes no
     * difference. At zero depth substring throws StringIndexOutOfBoundsException, so every pop
     * needs an earlier push.
     */
    private void popIndent() {
        indent = indent.substring(INDENT_SPACES.length());
    }

    private void println(String line) {
        out.println(indent + line);
    }

    /**
     * Formats first and then adds the indent, so a multi-line formatted result is indented on its
     * first line only.
     */
    private void printfln(String format, Object... args) {
        out.println(indent + String.format(format, args));
    }

    protected String getExecutableName() {
        return "snapfile";
    }

    /**
     * Exit status gathered by the commands: 0 unless a failure path has set it to 1.
     */
    public int exitCode() {
        return exitCode;
    }
}
