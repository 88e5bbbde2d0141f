/*
 * Serves the SnapFile web service. Each operation marked with WorkflowOperation names a flow
 * resource and binds its arguments by their WorkflowParam names, returning an
 * OperationStartResult. The operations written out here take artifacts that carry an opaque
 * serialized model. Each one reads that model back with the ObjectSerializer and casts it to the
 * expected type, then either wraps a new model in a new artifact or passes the model's contents to
 * a SnapDrive controller for deletion. Group deletion keeps going past single failures and reports
 * them all in one SnapDriveException.
 */
package com.soltevo.snapfile;

import com.soltevo.common.flow.soap.OperationStartResult;
import com.soltevo.common.flow.soap.WorkflowOperation;
import com.soltevo.common.flow.soap.WorkflowParam;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapfile.api.AutoSupportLogLevel;
import com.soltevo.snapfile.api.ConnectionArtifact;
import com.soltevo.snapfile.api.DeleteScope;
import com.soltevo.snapfile.api.ProtectedSnapPointGroupArtifact;
import com.soltevo.snapfile.api.SnapFile;
import com.soltevo.snapfile.api.SnapPointArtifact;
import com.soltevo.snapfile.api.SnapPointGroupArtifact;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.restore.RestoreOverrides;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.ProtectedSnapPointGroup;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.serialization.ObjectSerializer;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.jws.WebService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract class for the SnapFile web service.  Methods annotated with
 * WorkflowOperation are left abstract and are run as the named workflows;
 * the remaining operations are implemented directly here.
 *
 */
@WebService(endpointInterface = "com.soltevo.snapfile.api.SnapFile",
      serviceName = "SnapFileService",
      portName = "SnapFilePort",
      targetNamespace = "urn:snapFileService")
public abstract class SnapFileImpl implements SnapFile {

   /**
    * The logger is keyed by the SnapFile interface, not by this class. deleteSnapPointGroup passes
    * the value returned by its error call straight into the SnapDriveException it throws.
    */
   private static final NALogger logger = NALogger.getLogger(SnapFile.class);

   /**
    * Converts every artifact's opaque payload to and from a model object. read returns an untyped
    * object, so each caller casts it, and a payload holding another model type fails with
    * ClassCastException before any work is done.
    */
   @Autowired
   private ObjectSerializer objectSerializer;

   /**
    * Used only by deleteSnapPoint and deleteSnapPointGroup, which delete each TakenSnapshotBucket
    * through it.
    */
   @LazilyAutowired
   private SnapDriveSnapshotController snapDriveSnapshotController;

   /**
    * Used only by the two deleteProtectedSnapPointGroup methods, which pass a dataset name and a
    * backup version to its deleteBackup.
    */
   @LazilyAutowired
   private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/discovery/flow/discoverStorage.xml")
   public abstract OperationStartResult discoverStorage(
         @WorkflowParam("files")
         Collection<String> files);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/snapshot/flow/snapshotFiles.xml")
   public abstract OperationStartResult snapshotFiles(
         @WorkflowParam("snapname")
         String snapname,
         @WorkflowParam("files")
         Collection<String> files);

   // ------------------------------------------------------------------------
   @Override
   public SnapPointGroupArtifact groupSnapPoints(String description,
                                                 Collection<SnapPointArtifact> snapPointArtifacts) {
      // A HashSet keeps one of any snap points that are equal under SnapPoint's equals and
      // hashCode, so passing the same artifact twice gives a group with one entry. An empty
      // collection gives a group with no snap points, and a null collection fails at the loop.
      Set<SnapPoint> snapPoints = new HashSet<SnapPoint>();
      for (SnapPointArtifact snapPointArtifact : snapPointArtifacts) {
         // If any payload is not a SnapPoint, the cast throws and no group artifact is returned,
         // even if earlier artifacts were read without trouble.
         snapPoints.add((SnapPoint) objectSerializer.read(snapPointArtifact.getOpaque()));
      }

      // The group is built from freshly deserialized snap points and then serialized again. The
      // caller gets only the opaque form and must hand it back to operations such as
      // appendSnapPoint or deleteSnapPointGroup.
      SnapPointGroup snapPointGroup = new SnapPointGroup(description, snapPoints);
      return new SnapPointGroupArtifact(objectSerializer.write(snapPointGroup));
   }

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/snapshot/flow/appendSnapPoint.xml")
   public abstract OperationStartResult appendSnapPoint(
         @WorkflowParam("snapPointGroupArtifact")
         SnapPointGroupArtifact snapPointGroupArtifact,
         @WorkflowParam("snapPointArtifact")
         SnapPointArtifact snapPointArtifact);

   // ------------------------------------------------------------------------
   @Override
   public void deleteSnapPoint(SnapPointArtifact snapPointArtifact) {
      // Buckets are deleted one at a time in the set's iteration order. The first exception from
      // the controller leaves this method, so buckets already handled stay deleted and the rest
      // are not tried. A snap point with no buckets returns without deleting anything.
      SnapPoint snapPoint = (SnapPoint) objectSerializer.read(snapPointArtifact.getOpaque());
      Set<TakenSnapshotBucket> snapshotBuckets = snapPoint.getSnapshotBuckets();

      for (TakenSnapshotBucket snapshotBucket : snapshotBuckets) {
         snapDriveSnapshotController.deleteSnapshot(snapshotBucket);
      }
   }
   
   // ------------------------------------------------------------------------
   @Override
   public void deleteSnapPointGroup(SnapPointGroupArtifact snapPointGroupArtifact) {
      SnapPointGroup snapPointGroup =
         (SnapPointGroup) objectSerializer.read(snapPointGroupArtifact.getOpaque());

      // The two counters, the paths and the messages exist only to build one combined error after
      // every bucket in every snap point has been tried.
      int deletesSucceeded = 0;
      int deletesFailed = 0;
      Collection<String> errorMessages = new ArrayList<String>();
      // A TreeSet sorts the paths and drops duplicates, so the report lists each path that was not
      // deleted once, in sorted order.
      Set<String> snapshotsThatWereNotDeleted = new TreeSet<String>();
      for (SnapPoint snapPoint : snapPointGroup.getSnapPoints()) {
         Set<TakenSnapshotBucket> snapshotBuckets = snapPoint.getSnapshotBuckets();
         for (TakenSnapshotBucket snapshotBucket : snapshotBuckets) {
            // Only RuntimeException is caught, per bucket, so one failed delete does not stop the
            // rest. Errors still leave at once, with no report.
            try {
               snapDriveSnapshotController.deleteSnapshot(snapshotBucket);
               ++deletesSucceeded;
            } catch (RuntimeException e) {
               ++deletesFailed;
               // Paths come from the bucket that failed, since the exception itself carries no
               // paths.
               Collection<Snapshot> snapshotsInBucket = snapshotBucket.getSnapshots();
               // A bucket with a null snapshot list still counts as a failure and keeps its
               // message, but adds no paths.
               if (snapshotsInBucket != null) {
                  for (Snapshot snapshot : snapshotsInBucket) {
                     snapshotsThatWereNotDeleted.add(snapshot.getAbsolutePath());
                  }
               }

               // getLocalizedMessage may be null when the exception was made without a message,
               // and it is still added to the list.
               errorMessages.add(e.getLocalizedMessage());
            }  
         }
      }

      // The method returns normally only when no delete failed, which includes a group with no
      // buckets. Example: three buckets where the second throws and holds snapshots /b and /a;
      // then deletesSucceeded is 2 and deletesFailed is 1, the paths read "/a, /b", and the single
      // message follows.
      if (deletesFailed > 0) {
         //Report information about how what was deleted and what wasn't deleted
         //as best we can.
         throw new SnapDriveException(logger.error(
               MsgKey.SNAPDRIVE_FAILURES_DELETING_SNAPSHOTS,
               deletesSucceeded,
               deletesFailed,
               CollectionUtils.collectionToString(snapshotsThatWereNotDeleted, ", "),
               CollectionUtils.collectionToString(errorMessages, ", ")));
      }
   }

   // ------------------------------------------------------------------------
   @Override
   public void deleteProtectedSnapPointGroupById(ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact, Integer backupCopyId) {
      // The payload must hold a ProtectedSnapPointGroup; the group gives the dataset name and the
      // backup version that pick out the backup.
      ProtectedSnapPointGroup protectedSnapPointGroup =
         (ProtectedSnapPointGroup) objectSerializer.read(protectedSnapPointGroupArtifact.getOpaque());

      // This method and deleteProtectedSnapPointGroupByScope differ only in their last two
      // arguments: here the caller's backupCopyId is passed, null or not, and the delete scope is
      // null.
      snapDriveDatasetSnapshotController.deleteBackup(protectedSnapPointGroup.getDatasetName(),
      protectedSnapPointGroup.getBackupVersion(), backupCopyId, null);
   }

   // ------------------------------------------------------------------------
    @Override
    public void deleteProtectedSnapPointGroupByScope(ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact, DeleteScope deleteScope) {
       // The same lookup as deleteProtectedSnapPointGroupById: the opaque payload is read back and
       // cast to ProtectedSnapPointGroup.
       ProtectedSnapPointGroup protectedSnapPointGroup = (ProtectedSnapPointGroup) objectSerializer.read(protectedSnapPointGroupArtifact.getOpaque());

       // Here the backup copy ID is null and the caller's DeleteScope chooses what to delete, so
       // the controller gets exactly one of the two choices from each entry point.
       snapDriveDatasetSnapshotController.deleteBackup(protectedSnapPointGroup.getDatasetName(),
               protectedSnapPointGroup.getBackupVersion(), null, deleteScope);
    }

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/dataset/flow/syncDataset.xml")
   public abstract OperationStartResult syncDataset(
         @WorkflowParam("datasetName")
         String datasetName,
         @WorkflowParam("files")
         Collection<String> files);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/dataset/flow/protectSnapPointGroup.xml")
   public abstract OperationStartResult protectSnapPointGroup(
         @WorkflowParam("datasetName")
         String datasetName,
         @WorkflowParam("retentionClass")
         RetentionType retentionClass,
         @WorkflowParam("snapPointGroupArtifact")
         SnapPointGroupArtifact snapPointGroupArtifact);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/dataset/flow/appendSnapPointAndProtect.xml")
   public abstract OperationStartResult appendSnapPointAndProtect(
         @WorkflowParam("protectedSnapPointGroupArtifact")
         ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact,
         @WorkflowParam("snapPointArtifact")
         SnapPointArtifact snapPointArtifact);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/connect/flow/connectFromPrimary.xml")
   public abstract OperationStartResult connectFromPrimary(
            @WorkflowParam("snapPointGroupArtifact")
            SnapPointGroupArtifact snapPointGroupArtifact,
            @WorkflowParam("files")
            Collection<String> files,
            @WorkflowParam("spaceReservation")
            SpaceReservation spaceReservation,
            @WorkflowParam("connectMappings")
            ConnectMappings connectMappings,
            @WorkflowParam("persist")
            boolean persist);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/connect/flow/connectFromSecondary.xml")
   public abstract OperationStartResult connectFromSecondary(
            @WorkflowParam("protectedSnapPointGroupArtifact")
            ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact,
            @WorkflowParam("files")
            Collection<String> files,
            @WorkflowParam("spaceReservation")
            SpaceReservation spaceReservation,
            @WorkflowParam("connectMappings")
            ConnectMappings connectMappings,
            @WorkflowParam("backupCopyId")
            Integer backupCopyId,
            @WorkflowParam("persist")
            boolean persist);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/connect/flow/disconnect.xml")
   public abstract OperationStartResult disconnect(
         @WorkflowParam("connectionArtifact")
         ConnectionArtifact connectionArtifact);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/restore/flow/planRestorabilityFromPrimary.xml")
   public abstract OperationStartResult planRestorabilityFromPrimary(
            @WorkflowParam("files")
            Collection<String> files,
            @WorkflowParam("revertibleFiles")
            Collection<String> revertibleFiles,
            @WorkflowParam("nonRevertibleFiles")
            Collection<String> nonRevertibleFiles,
            @WorkflowParam("volumeRestoreMode")
            VolumeRestoreMode volumeRestoreMode,
            @WorkflowParam("overrides")
            RestoreOverrides overrides,
            @WorkflowParam("restoreSpecification")
            RestoreSpecification restoreSpecification);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/restore/flow/restoreFromPrimary.xml")
   public abstract OperationStartResult restoreFromPrimary(
            @WorkflowParam("snapPointGroupArtifact")
            SnapPointGroupArtifact snapPointGroupArtifact,
            @WorkflowParam("files")
            Collection<String> files,
            @WorkflowParam("revertibleFiles")
            Collection<String> revertibleFiles,
            @WorkflowParam("nonRevertibleFiles")
            Collection<String> nonRevertibleFiles,
            @WorkflowParam("volumeRestoreMode")
            VolumeRestoreMode volumeRestoreMode,
            @WorkflowParam("overrides")
            RestoreOverrides overrides,
            @WorkflowParam("restoreSpecification")
            RestoreSpecification restoreSpecification,
            @WorkflowParam("planOnly")
            boolean planOnly);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/restore/flow/restoreFromSecondary.xml")
   public abstract OperationStartResult restoreFromSecondary(
            @WorkflowParam("protectedSnapPointGroupArtifact")
            ProtectedSnapPointGroupArtifact protectedSnapPointGroupArtifact,
            @WorkflowParam("files")
            Collection<String> files,
            @WorkflowParam("revertibleFiles")
            Collection<String> revertibleFiles,
            @WorkflowParam("nonRevertibleFiles")
            Collection<String> nonRevertibleFiles,
            @WorkflowParam("overrides")
            RestoreOverrides overrides,
            @WorkflowParam("restoreSpecification")
            RestoreSpecification restoreSpecification,
            @WorkflowParam("backupCopyId")
            Integer backupCopyId,
            @WorkflowParam("tempVolumeOnPrimary")
            String tempVolumeOnPrimary,
            @WorkflowParam("planOnly")
            boolean planOnly);

   // ------------------------------------------------------------------------    
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/admin/flow/logAutoSupportViaDiscovery.xml")
   public abstract OperationStartResult logAutoSupportViaDiscovery(
         @WorkflowParam("file")
         String file,
         @WorkflowParam("applicationName")
         String applicationName,
         @WorkflowParam("applicationVersion")
         String applicationVersion,
         @WorkflowParam("eventCategory")
         String eventCategory,
         @WorkflowParam("eventId")
         Integer eventId,
         @WorkflowParam("eventDescription")
         String eventDescription,
         @WorkflowParam("logLevel")
         AutoSupportLogLevel logLevel,
         @WorkflowParam("generateAsupMessage")
         Boolean generateAsupMessage);

   
   // ------------------------------------------------------------------------    
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/admin/flow/logAutoSupportViaSnapPointGroup.xml")
   public abstract OperationStartResult logAutoSupportViaSnapPointGroup(
         @WorkflowParam("file")
         String file,
         @WorkflowParam("snapPointGroupArtifact")
         SnapPointGroupArtifact snapPointGroupArtifact,
         @WorkflowParam("applicationName")
         String applicationName,
         @WorkflowParam("applicationVersion")
         String applicationVersion,
         @WorkflowParam("eventCategory")
         String eventCategory,
         @WorkflowParam("eventId")
         Integer eventId,
         @WorkflowParam("eventDescription")
         String eventDescription,
         @WorkflowParam("logLevel")
         AutoSupportLogLevel logLevel,
         @WorkflowParam("generateAsupMessage")
         Boolean generateAsupMessage);

   // ------------------------------------------------------------------------
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/FindCloneType.xml")
   public abstract OperationStartResult findCloneType(
         @WorkflowParam("connectionArtifact") ConnectionArtifact connectionArtifact);

   /**
    * Takes the same ConnectionArtifact argument, bound as connectionArtifact, as findCloneType and
    * cloneSplitStart.
    */
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/CloneSplitEstimate.xml")
   public abstract OperationStartResult cloneSplitEstimate(
         @WorkflowParam("connectionArtifact") ConnectionArtifact connectionArtifact);

   /**
    * Like the estimate, this starts its flow from a connection artifact rather than from a job ID.
    */
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/CloneSplitStart.xml")
   public abstract OperationStartResult cloneSplitStart(
         @WorkflowParam("connectionArtifact") ConnectionArtifact connectionArtifact);

   /**
    * Names the split by the string bound as jobId, not by a connection artifact, so the caller
    * must already have that ID.
    */
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/CloneSplitStatus.xml")
   public abstract OperationStartResult cloneSplitStatus(
         @WorkflowParam("jobId") String jobId);

   /**
    * Takes the same jobId parameter as cloneSplitStatus and cloneSplitStop, each bound under the
    * same name.
    */
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/CloneSplitFinal.xml")
   public abstract OperationStartResult cloneSplitFinal(
         @WorkflowParam("jobId") String jobId);

   /**
    * Also takes only the jobId string, bound under the name its flow reads.
    */
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/CloneSplitStop.xml")
   public abstract OperationStartResult cloneSplitStop(
         @WorkflowParam("jobId") String jobId);

   /**
    * Unlike the three jobId operations just above, destroy goes back to naming its target by a
    * ConnectionArtifact.
    */
   @Override
   @WorkflowOperation(value = "com/soltevo/snapfile/clonesplit/flow/CloneSplitDestroy.xml")
   public abstract OperationStartResult cloneSplitDestroy(
         @WorkflowParam("connectionArtifact") ConnectionArtifact connectionArtifact);
}
