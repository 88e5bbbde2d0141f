package com.soltevo.snapfile.snapdrive.snapshot;

import static com.soltevo.snapfile.logging.MsgKey.*;

import com.soltevo.common.execution.ProcessExecutionException;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.NoOpTransformer;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapdrive.common.v_1.ArrayOfRange;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapdrive.common.v_1.Range;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapdrive.snapshot.v_1.RestoreJobResult;
import com.soltevo.snapdrive.snapshot.v_1_1.ArrayOfSnapshotRestoreParam;
import com.soltevo.snapdrive.snapshot.v_1_1.SDSnapshotV11;
import com.soltevo.snapdrive.snapshot.v_1_1.SnapshotRestoreParam;
import com.soltevo.snapdrive.snapshot.v_1_1.VolumeBasedRestore;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreOverrides;
import com.soltevo.snapfile.common.visitors.CloneStateSetterVisitor;
import com.soltevo.snapfile.common.visitors.VolumeCollectorVisitor;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.Extent;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.FoundSnapshot;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.SnapshotBucket;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.model.Volume;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.snapdrive.SnapDriveExecutionException;
import com.soltevo.snapfile.snapdrive.SnapDriveMessageException;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;
import com.soltevo.snapfile.snapdrive.SnapDrivePollee;
import com.soltevo.snapfile.snapdrive.SnapDrivePolleeMessageException;
import com.soltevo.snapfile.snapdrive.SnapDrivePoller;
import com.soltevo.snapfile.snapdrive.SnapDriveVolumeRestoreException;
import com.soltevo.snapfile.snapdrive.SnapshotTranslator;
import com.soltevo.snapfile.snapdrive.StorageResourceTranslator;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;
import com.soltevo.snapfile.snapdrive.snapshot.restore.FileRestoreHelper;
import com.soltevo.snapfile.snapdrive.snapshot.restore.RestoreMechanismRequirementFactory;

import java.io.File;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.ws.Holder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Controller which provides methods for interacting with snapshots using the
 * SnapDrive software.
 */
public class SnapDriveSnapshotController implements SnapDrivePollee {

    private static final NALogger logger = NALogger.getLogger();

    @Autowired
    private SnapDriveLegacyInterface snapDriveLegacyInterface;

    @Autowired
    private SnapDriveDiscoveryController snapDriveDiscoveryController;

    @LazilyAutowired
    private SDSnapshotV11 snapshotClientV11;

    @LazilyAutowired
    private RestoreMechanismRequirementFactory restoreMechanismRequirementFactory;

    @Autowired
    private FileRestoreHelper fileRestoreHelper;

    @Autowired
    @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    /**
     * Package-private setters allow the lazily autowired fields to be set directly.
     */
    void setSnapshotClientV11(SDSnapshotV11 snapshotClientV11) {
        this.snapshotClientV11 = snapshotClientV11;
    }

    void setRestoreMechanismRequirementFactory(
            RestoreMechanismRequirementFactory restoreMechanismRequirementFactory) {
        this.restoreMechanismRequirementFactory = restoreMechanismRequirementFactory;
    }

    /**
     * Creates the snapshot, builds one Snapshot per volume of the operables, then lists each one
     * to confirm it exists. A missing snapshot fails the call even though creation reported
     * success.
     */
    public TakenSnapshotBucket takeSnapshot(SnapshotBucket snapshotBucket) {

        // Snapnames are always used in lowercase
        String snapname = snapshotBucket.getSnapname().toLowerCase();

        SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables = snapshotBucket.getSnapDriveOperables();
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_CREATE_BEGIN, snapname, snapDriveOperables);
            snapDriveLegacyInterface.createSnapshot(snapname, snapDriveOperables, snapshotBucket.isRelated());
            logger.info(SNAPDRIVE_SNAPSHOT_CREATE_END, snapname, snapDriveOperables);

            // Create a set of the individual snapshots
            Set<Snapshot> snapshots = new HashSet<Snapshot>();
            // One Snapshot is created for each volume, all sharing the lowercased name.
            for (Volume volume : snapDriveOperables.getVolumes()) {
                snapshots.add(new Snapshot(snapname, volume));
            }

            // Create an object to hold the relationship between each volume and
            // snapshot
            TakenSnapshotBucket takenSnapshotBucket = new TakenSnapshotBucket(snapname, snapDriveOperables,
                    snapshotBucket.isRelated(), snapshots);

            // Verify that all snapshots we just created actually exist on the
            // system
            Set<Snapshot> missingSnapshots = findMissingSnapshots(takenSnapshotBucket);
            // Missing snapshots are reported by absolute path in the exception message.
            if (!missingSnapshots.isEmpty()) {
                Set<String> missingSnapshotAbsolutePaths = CollectionUtils.transform(missingSnapshots, new HashSet<String>(), new Transformer<Snapshot, String>() {
                    public String transform(Snapshot s) {
                        return s.getAbsolutePath();
                    }
                });
                // The exception is thrown from inside the try, but only ProcessExecutionException
                // is caught below.
                throw new SnapDriveException(logger.debug(SNAPDRIVE_SNAPSHOT_CREATE_VERIFY_ERROR, missingSnapshotAbsolutePaths));
            }
            return takenSnapshotBucket;
        } catch (ProcessExecutionException e) {
            // logger.debug returns the logged message, which becomes the exception text.
            String message = logger.debug(SNAPDRIVE_SNAPSHOT_CREATE_ERROR, e, e.getLocalizedMessage());
            throw new SnapDriveException(message, e);
        }
    }

    /**
     * @param fileSystems
     *            the file systems to restore from the snapshot
     */
    public void restoreHostMountedFileSystems(Set<HostMountedFileSystem> fileSystems, TakenSnapshotBucket snapshotBucket) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_FILE_SYSTEM_RESTORE_BEGIN, fileSystems, snapshotBucket);
            snapDriveLegacyInterface.restoreFileSystems(fileSystems, snapshotBucket);
            logger.info(SNAPDRIVE_SNAPSHOT_FILE_SYSTEM_RESTORE_END, fileSystems, snapshotBucket);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(logger.debug(SNAPDRIVE_SNAPSHOT_FILE_SYSTEM_RESTORE_ERROR, e, e.getLocalizedMessage()), e);
        }
    }

    /**
     * @param volumeGroups
     *            the volume groups to restore from the snapshot
     */
    public void restoreHostVolumeGroups(Set<HostVolumeGroup> volumeGroups, TakenSnapshotBucket snapshotBucket) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_VOLUME_GROUP_RESTORE_BEGIN, volumeGroups, snapshotBucket);
            snapDriveLegacyInterface.restoreVolumeGroups(volumeGroups, snapshotBucket);
            logger.info(SNAPDRIVE_SNAPSHOT_VOLUME_GROUP_RESTORE_END, volumeGroups, snapshotBucket);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(logger.debug(SNAPDRIVE_SNAPSHOT_VOLUME_GROUP_RESTORE_ERROR, e, e.getLocalizedMessage()), e);
        }
    }

    /**
     * @param baseDevices
     *            the devices to restore from the snapshot
     */
    public void restoreBaseDevices(BaseDeviceSet baseDevices, TakenSnapshotBucket snapshotBucket) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_DEVICES_RESTORE_BEGIN, baseDevices, snapshotBucket);
            snapDriveLegacyInterface.restoreBaseDevices(baseDevices, snapshotBucket);
            logger.info(SNAPDRIVE_SNAPSHOT_FILE_SYSTEM_RESTORE_END, baseDevices, snapshotBucket);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(logger.debug(SNAPDRIVE_SNAPSHOT_DEVICES_RESTORE_ERROR, e, e.getLocalizedMessage()), e);
        }
    }

    /**
     * @param files
     *            the files to restore from the snapshot
     */
    public void restoreFiles(Set<HostMountedFileSystemFile> files, TakenSnapshotBucket snapshotBucket) {
        logger.info(SNAPDRIVE_SNAPSHOT_SINGLE_FILE_RESTORE_BEGIN, files, snapshotBucket);
        // Parent directories are created before the restore so the files have somewhere to land.
        // They are left in place if the restore then fails.
        fileRestoreHelper.makeParentDirectories(files);
        try {
            snapDriveLegacyInterface.restoreFiles(files, snapshotBucket);
        } catch (ProcessExecutionException e) {
            String message =
                    logger.debug(SNAPDRIVE_SNAPSHOT_SINGLE_FILE_RESTORE_ERROR, e, files, e.getLocalizedMessage());
            throw new SnapDriveException(message, e);
        }
        // Checked after the restore because the restore call itself succeeding is not taken as
        // proof that the files appeared.
        fileRestoreHelper.ensureFilesExist(files);
        logger.info(SNAPDRIVE_SNAPSHOT_SINGLE_FILE_RESTORE_END, files, snapshotBucket);
    }

    public Set<RestoreMechanismRequirement> restoreVolumesPreview(Map<SnapDriveOperable, SnapPoint> snapDriveOperables, RestoreOverrides restoreOverrides) {
        Set<Volume> volumes = VolumeCollectorVisitor.volumesFor(snapDriveOperables.keySet());
        final Set<String> fullVolumeNames = CollectionUtils.transform(volumes, new HashSet<String>(), new Transformer<Volume, String>() {
            public String transform(Volume v) {
                return v.getAbsoluteIdentifier();
            }
        });

        // The snap points are copied into a set so each distinct point is logged once.
        logger.info(SNAPDRIVE_VOLUME_RESTORE_PREVIEW_BEGIN, fullVolumeNames, snapDriveOperables.keySet(), new HashSet<SnapPoint>(snapDriveOperables.values()));
        // PREVIEW still submits a real restore job. It differs from restoreVolumes only in the
        // mode passed, and the unsatisfied requirements come back from the job's check results.
        Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements = restore(snapDriveOperables, VolumeBasedRestore.PREVIEW);
        logger.info(SNAPDRIVE_VOLUME_RESTORE_PREVIEW_END, fullVolumeNames, snapDriveOperables.keySet(), new HashSet<SnapPoint>(snapDriveOperables.values()));
        // Overrides are applied only to the preview result. restoreVolumes takes no overrides and
        // fails on any unsatisfied requirement.
        return removeOverriddenRequirements(unsatisfiedRestoreMechanismRequirements, restoreOverrides);
    }

    /**
     * This method takes the set of unsatisfied requirements and removes from it
     * requirements which may be overridden by the restore mode of the overrides
     * which are passed in.
     * 
     * @param unsatisfiedRestoreMechanismRequirements
     *            the unsatisfied requirements
     * @param restoreOverrides
     *            the restore overrides
     * 
     * @return the non-removed set of restore mechanism requirements
     */
    private Set<RestoreMechanismRequirement> removeOverriddenRequirements(
            Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements,
            RestoreOverrides restoreOverrides) {
        Set<RestoreMechanismRequirement> nonOverriddenUnsatisfiedRestoreMechanismRequirements = new HashSet<RestoreMechanismRequirement>();
        for (RestoreMechanismRequirement requirement : unsatisfiedRestoreMechanismRequirements) {
            // A requirement is dropped only when it is overridable and the override chosen for its
            // type overrides a volume restore. Every other requirement is kept and returned.
            if (requirement.isOverridable() && restoreOverrides.getOverride(requirement.getType()).overridesVolumeRestore()) {
                continue;
            }
            nonOverriddenUnsatisfiedRestoreMechanismRequirements.add(requirement);
        }
        return nonOverriddenUnsatisfiedRestoreMechanismRequirements;
    }

    public void restoreVolumes(Map<SnapDriveOperable, SnapPoint> snapDriveOperables) {
        // FORCEEXECUTE is fixed here. Callers cannot choose the mode.
        VolumeBasedRestore volumeRestoreMode = VolumeBasedRestore.FORCEEXECUTE;
        Set<Volume> volumes = VolumeCollectorVisitor.volumesFor(snapDriveOperables.keySet());
        final Set<String> fullVolumeNames = CollectionUtils.transform(volumes, new HashSet<String>(), new Transformer<Volume, String>() {
            public String transform(Volume v) {
                return v.getAbsoluteIdentifier();
            }
        });

        // Unlike the preview, the values are logged as they are, duplicates included.
        logger.info(SNAPDRIVE_VOLUME_RESTORE_BEGIN, fullVolumeNames, snapDriveOperables.keySet(), snapDriveOperables.values());
        Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements = restore(snapDriveOperables, volumeRestoreMode);
        logger.info(SNAPDRIVE_VOLUME_RESTORE_END, fullVolumeNames, snapDriveOperables.keySet(), snapDriveOperables.values());

        // Any unsatisfied requirement makes the volume restore fail
        if (!unsatisfiedRestoreMechanismRequirements.isEmpty()) {
            // Thrown after the end message is logged, so the log shows completion even when
            // requirements were unmet.
            throw new SnapDriveVolumeRestoreException(unsatisfiedRestoreMechanismRequirements);
        }
    }

    /**
     * Called when it is possible to only restore a portion of the given resource.
     * 
     * @param snapPoint the snap point in time to restore from
     * @param extentList the extents of the resource to restore
     */
    public <T extends SnapDriveOperable> void restoreExtents(SnapPoint snapPoint, ExtentList<T> extentList) {
        // Builds single-entry maps so the general restore path can be reused for one resource and
        // its extents.
        T snapDriveOperable = extentList.getStorageComponent();
        TakenSnapshotBucket snapshots = snapPoint.findSnapshotBucketConsistentFor(snapDriveOperable);
        // The bucket must hold exactly one snapshot for this resource; getSingleMember is relied
        // on for that.
        Snapshot snapshot = CollectionUtils.getSingleMember(snapshots.findSnapshotsFor(snapDriveOperable));
        Map<SnapDriveOperable, SnapPoint> snapDriveOperablesToSnapPointMap = new HashMap<SnapDriveOperable, SnapPoint>();
        snapDriveOperablesToSnapPointMap.put(snapDriveOperable, snapPoint);
        Map<SnapDriveOperable, ExtentList<? extends SnapDriveOperable>> snapDriveOperablesToExtentMap = new HashMap<SnapDriveOperable, ExtentList<? extends SnapDriveOperable>>();
        snapDriveOperablesToExtentMap.put(snapDriveOperable, extentList);

        // Logs the extent count and total byte count being restored from the snapshot.
        logger.info(SNAPDRIVE_PARTIAL_RESTORE_BEGIN, extentList.getExtents().size(), extentList.getTotalByteCount(), snapDriveOperable, snapshot);
        Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements =
                restore(snapDriveOperablesToSnapPointMap, VolumeBasedRestore.NONE, snapDriveOperablesToExtentMap);
        // Any unmet requirement fails the partial restore before the end message is logged.
        if (!unsatisfiedRestoreMechanismRequirements.isEmpty()) {
            throw new SnapDriveVolumeRestoreException(unsatisfiedRestoreMechanismRequirements);
        }
        logger.info(SNAPDRIVE_PARTIAL_RESTORE_END, extentList.getExtents().size(), snapDriveOperable, snapshot);
    }

    /**
     * Restores the given resources from their snapshots. Note that there must be only one snapshot for each storage resource in the maps.
     * 
     * @param snapDriveOperables a map from the resource to the point in time
     * @param volumeBasedRestore the volume based restore mode
     * 
     * @return the set of requirements which were not satisfied during the restore
     */
    protected Set<RestoreMechanismRequirement> restore(Map<SnapDriveOperable, SnapPoint> snapDriveOperables, VolumeBasedRestore volumeBasedRestore) {
        // An empty extent map means every resource is restored whole.
        Map<SnapDriveOperable, ExtentList<? extends SnapDriveOperable>> emptyMap = Collections.emptyMap();
        return restore(snapDriveOperables, volumeBasedRestore, emptyMap);
    }

    /**
     * Restores the given resources from their snapshots. Note that there must be only one snapshot for
     * each storage resource in the maps.
     * 
     * @param snapDriveOperables a map from the resource to the point in time
     * @param volumeBasedRestore the volume based restore mode
     * @param snapDriveOperablesToExtentListMap the map from the resource to the extents of the resource to restore
     *      (resources without an entry are restored entirely)
     *      
     * @return the set of requirements which were not satisfied during the restore
     */
    protected Set<RestoreMechanismRequirement> restore(Map<SnapDriveOperable, SnapPoint> snapDriveOperables, VolumeBasedRestore volumeBasedRestore,
            Map<SnapDriveOperable, ExtentList<? extends SnapDriveOperable>> snapDriveOperablesToExtentListMap) {
        // Resources that resolve to the same snapshot set are grouped under one key. Each group
        // then becomes one SnapshotRestoreParam in a single restore request.
        Map<Set<Snapshot>, Set<SnapDriveOperable>> filteredSnapshotsMap = filterSnapshotsForSnapDriveOperables(snapDriveOperables);
        ArrayOfSnapshotRestoreParam snapshotRestoreParams = new ArrayOfSnapshotRestoreParam();

        Set<Snapshot> allSnapshots = new HashSet<Snapshot>();
        for (Map.Entry<Set<Snapshot>,Set<SnapDriveOperable>> entry : filteredSnapshotsMap.entrySet()) {
            Set<Snapshot> snapshots = entry.getKey();
            // Only the first snapshot of the group is sent as the locator. The whole group is
            // still added to allSnapshots below, so check results can be matched against every
            // snapshot in it.
            Snapshot snapshot = snapshots.iterator().next(); // Only a single snapshot is expected for each entry
            Set<SnapDriveOperable> filteredSnapDriveOperables = entry.getValue();
            ArrayOfSnapshotLocator snapshotLocators = SnapshotTranslator.translateSnapshotsToSnapshotLocators(Collections.singleton(snapshot));

            ArrayOfSDStorageResource storageResources = new ArrayOfSDStorageResource();
            for (SnapDriveOperable snapDriveOperable : filteredSnapDriveOperables) {
                ExtentList<? extends SnapDriveOperable> extentList = snapDriveOperablesToExtentListMap.get(snapDriveOperable);
                SDStorageResource storageResource = StorageResourceTranslator.translateSnapDriveOperableToStorageResource(snapDriveOperable);
                storageResources.getSDStorageResource().add(storageResource);
                // Resources with no extent list get no ranges and are restored entirely.
                if (extentList != null) {
                    ArrayOfRange ranges = new ArrayOfRange();
                    storageResource.setRanges(ranges);
                    for (Extent<? extends SnapDriveOperable> extent : extentList.getExtents()) {
                        Range range = new Range();
                        range.setStart(BigInteger.valueOf(extent.getFirstByte()));
                        // The range end is exclusive, one past the last byte: an extent with first
                        // byte 4096 and byte count 512 becomes start 4096, end 4608.
                        range.setEnd(BigInteger.valueOf(extent.getFirstByte() + extent.getByteCount()));
                        ranges.getRange().add(range);
                    }
                }
            }

            SnapshotRestoreParam snapshotRestoreParam = new SnapshotRestoreParam();
            // Restores are always submitted with shared-resource restore allowed, for every mode
            // including preview.
            snapshotRestoreParam.setAllowSharedResourceRestore(true);
            snapshotRestoreParam.setSnapshots(snapshotLocators);
            // The setter takes a JAXBElement, so the list is wrapped with a QName built for the
            // storageResources field of SnapshotRestoreParam.
            snapshotRestoreParam.setStorageResources(
                    new JAXBElement<ArrayOfSDStorageResource>(SnapshotTranslator.createQName(SnapshotRestoreParam.class, "storageResources"),
                        ArrayOfSDStorageResource.class, storageResources));
            // Every group gets the same mode: PREVIEW, FORCEEXECUTE or NONE depending on the
            // caller.
            snapshotRestoreParam.setVolumeBasedRestore(volumeBasedRestore);
            snapshotRestoreParams.getSnapshotRestoreParam().add(snapshotRestoreParam);
            // Collected across all groups so that requirements reported by the job can refer back
            // to the snapshots involved.
            allSnapshots.addAll(snapshots);
        }

        Holder<String> jobIdHolder = new Holder<String>();
        // The job id comes back through the holder and is the only thing the poller needs to
        // follow the asynchronous restore. The returned message holder is not read.
        snapshotClientV11.sdSnapshotRestore(snapshotRestoreParams, null, null, null, new Holder<SDMessage>(), jobIdHolder);
        Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements = null;
        try {
            SnapDrivePoller<RestoreJobResult> snapDrivePoller = new SnapDrivePoller<RestoreJobResult>(configBundle);
            // The poller is configured from the application config bundle and queries this
            // controller for status and result.
            snapDrivePoller.poll(this, jobIdHolder.value);
            // If we reach the next line of code, all restores have completed successfully
            unsatisfiedRestoreMechanismRequirements = Collections.emptySet();
        } catch (SnapDrivePolleeMessageException e) {
            // The job result carried by the exception is the one getJobResult attached when the
            // status call failed.
            if (e.getJobResult() instanceof RestoreJobResult) {
                RestoreJobResult result = (RestoreJobResult) e.getJobResult();
                if (result.getCheckResults() != null) {
                    unsatisfiedRestoreMechanismRequirements =
                            restoreMechanismRequirementFactory.createUnsatisfiedRestoreMechanismRequirements(result.getCheckResults().getCheckResult(), allSnapshots);
                }
            }
            // If no requirement could be derived, the failure is rethrown unchanged. This happens
            // when the job result is not a RestoreJobResult, has no check results, or yields none.
            // The method therefore never returns null. On the failure path it only returns a
            // non-empty set.
            if (unsatisfiedRestoreMechanismRequirements == null || unsatisfiedRestoreMechanismRequirements.isEmpty()) {
                // Rethrow the exception
                throw e;
            }
        }
        return unsatisfiedRestoreMechanismRequirements;
    }

    /**
     * A utility method used as preprocessing during a restore operation.
     * <p>
     * This method determines which snapshots the given SnapDriveOperable
     * instances must use during a restore operation and then returns a map from
     * the snapshots that must be used to the set of SnapDriveOperable objects
     * which will be restored using that snapshot.
     * <p>
     * The resulting map may then be used to partition the resources to be
     * restored in such a way that the restore can be made on the whole
     * partition.
     * 
     * @param snapDriveOperables the SnapDriveOperable objects to filter
     * 
     * @return the filtered map
     */
    private Map<Set<Snapshot>, Set<SnapDriveOperable>> filterSnapshotsForSnapDriveOperables(
            Map<SnapDriveOperable, SnapPoint> snapDriveOperables) {
        Map<SnapDriveOperable, Set<Snapshot>> filteredSnapshotsMap = new HashMap<SnapDriveOperable, Set<Snapshot>>();
        for (Map.Entry<SnapDriveOperable, SnapPoint>  snapDriveOperablesEntry : snapDriveOperables.entrySet()) {
            SnapDriveOperable snapDriveOperable = snapDriveOperablesEntry.getKey();
            SnapPoint snapPoint = snapDriveOperablesEntry.getValue();
            // Each resource is resolved against the bucket of its own snap point that is
            // consistent for it. Different resources may therefore map to different buckets.
            TakenSnapshotBucket snapshotBucket = snapPoint.findSnapshotBucketConsistentFor(snapDriveOperable);
            Set<Snapshot> snapshots = snapshotBucket.findSnapshotsFor(snapDriveOperable);
            filteredSnapshotsMap.put(snapDriveOperable, snapshots);
        }
        // The per-resource map is inverted so that the snapshot set becomes the key. Resources
        // sharing an identical snapshot set end up in one value set.
        return CollectionUtils.reverse(filteredSnapshotsMap);
    }

    /**
     * Connects the given source devices, using the map to specify the files
     * (LUNs) to be connected.
     * <p>
     * The resulting map will have the same keys as the input map, but the
     * values will have been transformed to the {@link BaseDevice} instance
     * which was connected out of the contents of the file.
     * 
     * @param baseDeviceToLUNMap
     *            the source devices to connect mapped to the LUNs which may
     *            be used to perform the connection
     * 
     * @param snapshotBucket
     *            the snapshot bucket describing the snapshots to which the devices will be connected
     * @param spaceReservation
     *            the space reservation settings for storage object creation 
     * @param volumePrefix the prefix to place before any volume names created or an empty string if none
     *
     * @return the map with the source files transformed into the destination devices
     */
    public Map<BaseDevice, BaseDevice> snapConnectBaseDevices(
            Map<BaseDevice, LUN> baseDeviceToLUNMap,
            TakenSnapshotBucket snapshotBucket,
            SpaceReservation spaceReservation,
            String volumePrefix) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_CONNECT_DEVICES_BEGIN, baseDeviceToLUNMap.keySet(), snapshotBucket);
            Map<BaseDevice, BaseDevice> baseDeviceMap = snapDriveLegacyInterface.snapConnectBaseDevices(baseDeviceToLUNMap, snapshotBucket, spaceReservation,
                    volumePrefix);
            // A null value means no connected device was found for that source device. The whole
            // call fails at the first such entry.
            for (Map.Entry<BaseDevice, BaseDevice> entry : baseDeviceMap.entrySet()) {
                if (entry.getValue() == null) {
                    throw new SnapDriveException(logger.debug(SNAPDRIVE_UNABLE_TO_FIND_CONNECTED_DEVICE, entry.getKey().getAbsoluteIdentifier()));
                }
            }
            // Only devices that were all found are marked as clones, and only then is the map
            // returned.
            CloneStateSetterVisitor.setCloneState(baseDeviceMap.values(), CloneState.CLONE, false);
            logger.info(SNAPDRIVE_SNAPSHOT_CONNECT_DEVICES_END, baseDeviceMap.keySet(), snapshotBucket);
            return baseDeviceMap;
        } catch (ProcessExecutionException e) {
            String message = logger.debug(SNAPDRIVE_SNAPSHOT_CONNECT_DEVICES_ERROR, e, baseDeviceToLUNMap.keySet(), snapshotBucket, e.getLocalizedMessage());
            throw new SnapDriveException(message, e);
        }
    }

    /**
     * Connects the given file systems from the Host.
     * 
     * 
     * @param originatingHost
     *            the originating host
     * @param mountpointMap
     *            the map containing the HostMountedFileSystems as keys
     *            and the mount points to connect them to as values
     * 
     * @param snapshotBucket
     *            the snapshot bucket describing the snapshots to which the file system will be mounted
     * @param spaceReservation
     *            the space reservation settings for storage object creation
     * @param isPersistent
     *            whether the connected file systems should persist across system reboots
     * @param volumePrefix the prefix to place before any volume names created or an empty string if none
     * 
     * @return a map from the file systems given as input to the new file systems
     */
    public Map<HostMountedFileSystem, HostMountedFileSystem> snapConnectHostMountedFileSystems(String originatingHost,
            Map<HostMountedFileSystem, File> mountpointMap,
            TakenSnapshotBucket snapshotBucket,
            SpaceReservation spaceReservation,
            boolean isPersistent,
            String volumePrefix) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_CONNECT_FILE_SYSTEM_BEGIN, mountpointMap.keySet(), snapshotBucket);
            snapDriveLegacyInterface.snapConnectFileSystems(originatingHost, mountpointMap, snapshotBucket, spaceReservation, isPersistent, volumePrefix);

            // Following here is a fancy transformation which does the following to each entry of the mountpointMap:
            //
            //  1. Get the key from the input map entry, which is a HostMountedFileSystem instance and use it as the key in the resulting map.
            //  2. Call the discovery controller to do a reverse-lookup of the HostMountedFileSystem instance referenced by the value in the input map entry.
            //  3. If the file system cannot be found, throw an exception.
            //  4. If the filesystem cannot be written, throw an exception.
            //  5. With the successfully found HostMountedFileSystem instance, use it as the value in the resulting map.
            Map<HostMountedFileSystem, HostMountedFileSystem> hmfsMap = CollectionUtils.transform(mountpointMap, new NoOpTransformer<HostMountedFileSystem>(),
                    new Transformer<File, HostMountedFileSystem>() {
                        public HostMountedFileSystem transform(File connectedMountpoint) {
                            // The lookup is by the mount point the file system was connected to,
                            // not by the original file system.
                            HostMountedFileSystem hostMountedFileSystem = snapDriveDiscoveryController.discoverStorage(connectedMountpoint);
                            if (hostMountedFileSystem == null) {
                                throw new SnapDriveException(MessageBundle.localizeMessage(SNAPDRIVE_SNAPSHOT_CONNECT_FILE_SYSTEM_ERROR_UNABLE_TO_DISCOVER_CONNECTED, connectedMountpoint));
                            }
                            if (!hostMountedFileSystem.getFile().canWrite()) {
                                throw new SnapDriveException(MessageBundle.localizeMessage(SNAPDRIVE_FILE_SYSTEM_NOT_WRITABLE, hostMountedFileSystem.getAbsoluteIdentifier()));
                            }
                            return hostMountedFileSystem;
                        }
            });

            // Reached only if every mount point was discovered and writable, since the transformer
            // throws on the first failure.
            CloneStateSetterVisitor.setCloneState(hmfsMap.values(), CloneState.CLONE, false);
            logger.info(SNAPDRIVE_SNAPSHOT_CONNECT_FILE_SYSTEM_END, mountpointMap.keySet(), snapshotBucket);
            return hmfsMap;
        } catch (ProcessExecutionException e) {
            String message = logger.debug(SNAPDRIVE_SNAPSHOT_CONNECT_FILE_SYSTEM_ERROR, e, mountpointMap.keySet(), snapshotBucket, e.getLocalizedMessage());
            throw new SnapDriveException(message, e);
        }
    }

    /**
     * Disconnects the given snapshot-connected file systems and removes their
     * mount point directories.
     */
    public void snapDisconnectHostMountedFileSystems(SnapDriveOperableSet<HostMountedFileSystem> hostMountedFileSystems) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_DISCONNECT_FILE_SYSTEMS_BEGIN, hostMountedFileSystems);
            snapDriveLegacyInterface.snapDisconnectFileSystems(hostMountedFileSystems);
            for (HostMountedFileSystem hostMountedFileSystem : hostMountedFileSystems) {
                // The mount point directory is removed only after the disconnect has succeeded. A
                // failed delete is logged at debug and does not fail the call.
                if (hostMountedFileSystem.getFile().exists() && !hostMountedFileSystem.getFile().delete()) {
                    logger.debug(SNAPDRIVE_CANNOT_DELETE_MOUNTPOINT_DIRECTORY, hostMountedFileSystem.getAbsoluteIdentifier());
                }
            }
            logger.info(SNAPDRIVE_SNAPSHOT_DISCONNECT_FILE_SYSTEMS_END, hostMountedFileSystems);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_SNAPSHOT_DISCONNECT_FILE_SYSTEMS_ERROR,
                            hostMountedFileSystems,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    public void snapDisconnectBaseDevices(Set<BaseDevice> baseDevices) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_DISCONNECT_DEVICES_BEGIN, baseDevices);
            snapDriveLegacyInterface.snapDisconnectBaseDevices(baseDevices);
            logger.info(SNAPDRIVE_SNAPSHOT_DISCONNECT_DEVICES_END, baseDevices);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_SNAPSHOT_DISCONNECT_DEVICES_ERROR,
                            baseDevices,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * Disconnects the given {@link HostVolumeGroup} instances.
     */
    public void snapDisconnectHostVolumeGroups(Set<HostVolumeGroup> hostVolumeGroups) {
        try {
            logger.info(SNAPDRIVE_SNAPSHOT_DISCONNECT_VOLUME_GROUPS_BEGIN, hostVolumeGroups);
            snapDriveLegacyInterface.snapDisconnectVolumeGroups(hostVolumeGroups, true);
            logger.info(SNAPDRIVE_SNAPSHOT_DISCONNECT_VOLUME_GROUPS_END, hostVolumeGroups);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_SNAPSHOT_DISCONNECT_VOLUME_GROUPS_ERROR,
                            hostVolumeGroups,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * Disconnects the given file systemes.
     * 
     * @param hostMountedFileSystems
     *            the set of mounts to be disconnected
     */
    public void storageDisconnectHostMountedFileSystems(SnapDriveOperableSet<HostMountedFileSystem> hostMountedFileSystems) {
        try {
            logger.info(SNAPDRIVE_STORAGE_DISCONNECT_FILE_SYSTEMS_BEGIN, hostMountedFileSystems);
            snapDriveLegacyInterface.storageDisconnectFileSystems(hostMountedFileSystems);
            for (HostMountedFileSystem hostMountedFileSystem : hostMountedFileSystems) {
                // Same cleanup as for a snapshot disconnect. A directory that cannot be removed is
                // only logged.
                if (hostMountedFileSystem.getFile().exists() && !hostMountedFileSystem.getFile().delete()) {
                    logger.debug(SNAPDRIVE_CANNOT_DELETE_MOUNTPOINT_DIRECTORY, hostMountedFileSystem.getAbsoluteIdentifier());
                }
            }
            logger.info(SNAPDRIVE_STORAGE_DISCONNECT_FILE_SYSTEMS_END, hostMountedFileSystems);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_STORAGE_DISCONNECT_FILE_SYSTEMS_ERROR,
                            hostMountedFileSystems,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * Deletes the storage of the given file systems and removes their mount point directories.
     * 
     * @param hostMountedFileSystems the set of mounts to be deleted
     */
    public void storageDeleteHostMountedFileSystems(SnapDriveOperableSet<HostMountedFileSystem> hostMountedFileSystems) {
        try {
            logger.info(SNAPDRIVE_STORAGE_DELETE_FILE_SYSTEMS_BEGIN, hostMountedFileSystems);
            snapDriveLegacyInterface.storageDeleteFileSystems(hostMountedFileSystems);
            for (HostMountedFileSystem hostMountedFileSystem : hostMountedFileSystems) {
                // The directory is removed after the storage is deleted. A failed delete is
                // logged, not thrown.
                if (hostMountedFileSystem.getFile().exists() && !hostMountedFileSystem.getFile().delete()) {
                    logger.debug(SNAPDRIVE_CANNOT_DELETE_MOUNTPOINT_DIRECTORY, hostMountedFileSystem.getAbsoluteIdentifier());
                }
            }
            logger.info(SNAPDRIVE_STORAGE_DELETE_FILE_SYSTEMS_END, hostMountedFileSystems);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_STORAGE_DELETE_FILE_SYSTEMS_ERROR,
                            hostMountedFileSystems,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * Deletes the given storage devices.
     * 
     * @param baseDevices the storage devices to delete
     */
    public void storageDeleteBaseDevices(Set<BaseDevice> baseDevices) {
        try {
            logger.info(SNAPDRIVE_STORAGE_DELETE_DEVICES_BEGIN, baseDevices);
            snapDriveLegacyInterface.storageDeleteBaseDevices(baseDevices);
            logger.info(SNAPDRIVE_STORAGE_DELETE_DEVICES_END, baseDevices);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_STORAGE_DELETE_DEVICES_ERROR,
                            baseDevices,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * Deletes the given volume groups.
     * 
     * @param hostVolumeGroups the volume groups to delete
     */
    public void storageDeleteHostVolumeGroups(Set<HostVolumeGroup> hostVolumeGroups) {
        try {
            logger.info(SNAPDRIVE_STORAGE_DELETE_VOLUME_GROUPS_BEGIN, hostVolumeGroups);
            snapDriveLegacyInterface.storageDeleteVolumeGroups(hostVolumeGroups, true);
            logger.info(SNAPDRIVE_STORAGE_DELETE_VOLUME_GROUPS_END, hostVolumeGroups);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(
                    logger.debug(
                            SNAPDRIVE_STORAGE_DELETE_VOLUME_GROUPS_ERROR,
                            hostVolumeGroups,
                            e.getLocalizedMessage()),
                    e);
        }
    }

    /**
     * Wraps process failures from the listing in a SnapDriveException that names the long snapshot
     * name and the operables.
     */
    public List<FoundSnapshot> listSnapshots(String longSnapname, SnapDriveOperableSet<?> snapDriveOperables) {
        logger.info(SNAPDRIVE_SNAPSHOT_LIST_BEGIN, longSnapname);
        List<FoundSnapshot> result = null;

        try {
            result = snapDriveLegacyInterface.listSnapshots(longSnapname, snapDriveOperables);
        } catch (ProcessExecutionException e) {
            throw new SnapDriveException(logger.debug(
                    SNAPDRIVE_SNAPSHOT_LIST_ERROR, e, longSnapname, snapDriveOperables), e);
        }
        logger.info(SNAPDRIVE_SNAPSHOT_LIST_END, longSnapname);
        return result;
    }

    /**
     * Lists snapshots once for each volume of the snapshot bucket and, if the
     * snapshot cannot be found where we think it should be, adds it to the set
     * of missing snapshots and continues looking for more missing snapshots.
     * 
     * @return the set of snapshots which were missing at the time the method
     *         was called
     */
    public Set<Snapshot> findMissingSnapshots(TakenSnapshotBucket snapshotBucket) {
        Set<Snapshot> missingSnapshots = new HashSet<Snapshot>();
        SnapDriveOperableSet<?> snapDriveOperables = snapshotBucket.getSnapDriveOperables();
        for (Volume volume : snapDriveOperables.getVolumes()) {
            // Every volume of the bucket must map to exactly one snapshot.
            Snapshot snapshot = CollectionUtils.getSingleMember(snapshotBucket.findSnapshotsFor(volume));
            // Builds the long name as volume path, colon, snapshot name; for example "/vol/vol1"
            // and "nightly" give "/vol/vol1:nightly".
            String longSnapname = String.format("%s:%s", volume.getAbsolutePath(), snapshot.getName());
            // One listing is made per volume. A snapshot counts as found only if a listed name
            // equals its name exactly, case included.
            List<FoundSnapshot> snapshots = listSnapshots(longSnapname, snapDriveOperables);
            boolean isFound = false;
            for (FoundSnapshot foundSnapshot : snapshots) {
                if (foundSnapshot.getName().equals(snapshot.getName())) {
                    isFound = true;
                    break;
                }
            }
            // Missing snapshots are collected rather than thrown, so one call reports all of them.
            // A listing failure still throws from listSnapshots.
            if (!isFound) {
                missingSnapshots.add(snapshot);
            }
        }
        return missingSnapshots;
    }

    public void deleteSnapshot(TakenSnapshotBucket snapshotBucket) {
        logger.info(SNAPDRIVE_SNAPSHOT_DELETE_BEGIN, snapshotBucket.getAbsolutePaths());
        try {
            snapDriveLegacyInterface.deleteSnapshotBucket(snapshotBucket);
            logger.info(SNAPDRIVE_SNAPSHOT_DELETE_END, snapshotBucket.getAbsolutePaths());
        } catch (SnapDriveExecutionException e) {
            // Deleting a snapshot that no longer exists is treated as success and only logged at
            // info. Every other execution failure is rethrown.
            if (!e.isSnapshotNotFoundError()) {
                throw new SnapDriveException(logger.debug(SNAPDRIVE_SNAPSHOT_DELETE_ERROR, e, e.getLocalizedMessage()), e);
            } else {
                logger.info(SNAPDRIVE_SNAPSHOT_NOT_FOUND, snapshotBucket.getAbsolutePaths());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public JobResult getJobResult(String jobId) {
        Holder<SDMessage> sdMessageHolder = new Holder<SDMessage>();
        Holder<JobResult> jobResultHolder = new Holder<JobResult>();
        try {
            snapshotClientV11.sdSnapshotJobResult(jobId, sdMessageHolder, jobResultHolder);
        }
        catch (SnapDriveMessageException e) {
            // The job result read so far travels with the exception, so restore can turn its check
            // results into unsatisfied requirements. The holder is still null if the call failed
            // before filling it.
            throw new SnapDrivePolleeMessageException(e, jobResultHolder.value);
        }
        return jobResultHolder.value;
    }

    /**
     * {@inheritDoc}
     */
    public JobStatus getJobStatus(String jobId) {
        Holder<SDMessage> sdMessageHolder = new Holder<SDMessage>();
        Holder<JobStatus> jobStatusHolder = new Holder<JobStatus>();
        snapshotClientV11.sdSnapshotJobStatus(jobId, sdMessageHolder, jobStatusHolder);
        return jobStatusHolder.value;
    }

    /**
     * Package-private setter for the config bundle that configures the poller.
     */
    void setConfigBundle(ConfigBundle configBundle) {
        this.configBundle = configBundle;
    }
}
