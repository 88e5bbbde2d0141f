/*
 * Drives the backup lifecycle of a named dataset through the SDDatasetV11 web-service client. It
 * can open a backup version, add snapshot locators to it, change its retention, close it, delete
 * it, and query its transfer status and locations. It can also connect a backup to new mountpoints
 * or LUNs, and restore it either in place or to a new path. Model objects found through a
 * TakenSnapshotBucket are translated by SnapshotTranslator and StorageResourceTranslator into
 * locators, access points and storage resource mappings, and results come back through JAX-WS
 * Holder out-parameters. Restores run as service jobs: the call yields a job id, and a
 * SnapDrivePoller calls back into getJobStatus and getJobResult on this object until the job
 * finishes. After a connect or a restore to a new path, the discovery controller rediscovers the
 * new storage and the clone state of the results is set.
 */
package com.soltevo.snapfile.snapdrive.dataset.snapshot;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.NoOpTransformer;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapdrive.common.v_1.AccessPointSpecification;
import com.soltevo.snapdrive.common.v_1.ArrayOfAccessPointSpecification;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapdrive.common.v_1.ResourceType;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapdrive.common.v_1_1.ArrayOfStorageResourceMapping;
import com.soltevo.snapdrive.common.v_1_1.StorageResourceMapping;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupVersion;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupVersionInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfTransferStatus;
import com.soltevo.snapdrive.dataset.v_1.BackupIdInfo;
import com.soltevo.snapdrive.dataset.v_1.BackupVersionInfo;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapdrive.dataset.v_1.TransferStatus;
import com.soltevo.snapdrive.dataset.v_1_1.ArrayOfRestoreNewPathParam;
import com.soltevo.snapdrive.dataset.v_1_1.RestoreNewPathParam;
import com.soltevo.snapdrive.dataset.v_1_1.RestoreNewPathResult;
import com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11;
import com.soltevo.snapfile.api.BackupLocation;
import com.soltevo.snapfile.api.DeleteScope;
import com.soltevo.snapfile.common.visitors.CloneStateSetterVisitor;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.snapdrive.SnapDriveMessageException;
import com.soltevo.snapfile.snapdrive.SnapDrivePollee;
import com.soltevo.snapfile.snapdrive.SnapDrivePolleeMessageException;
import com.soltevo.snapfile.snapdrive.SnapDrivePoller;
import com.soltevo.snapfile.snapdrive.SnapshotTranslator;
import com.soltevo.snapfile.snapdrive.StorageResourceTranslator;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;
import com.soltevo.snapfile.snapdrive.snapshot.restore.FileRestoreHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.ws.Holder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Spring component that also acts as a SnapDrivePollee, so restore and restoreNewPath can hand
 * this instance to a SnapDrivePoller together with the job id the service returned.
 */
@Component
public class SnapDriveDatasetSnapshotController implements SnapDrivePollee {

    private static final NALogger logger = NALogger.getLogger(SnapDriveDatasetSnapshotController.class);

    /**
     * Client behind every service call in this class; it is filled only through the lazily
     * autowired setDatasetClientV11.
     */
    private SDDatasetV11 datasetClientV11;

    /**
     * Rediscovers a file system at a connected mountpoint and lists every base device, so the
     * results of a connect or a restore to a new path can be mapped back to model objects.
     */
    private SnapDriveDiscoveryController snapDriveDiscoveryController;

    /**
     * Used only by restoreFiles: it prepares parent directories before the restore and checks the
     * files afterwards.
     */
    private FileRestoreHelper fileRestoreHelper;

    /**
     * Field-injected configuration handed to each new SnapDrivePoller; setConfigBundle can replace
     * it.
     */
    @Autowired
    @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    /**
     * Opens a new backup version and returns the number the service stored in the backup version
     * holder; that number is what addSnapshotsToBackup, endBackup, setBackupRetentionClass and
     * deleteBackup take. The message and job id holders are read by nothing here. retentionClass
     * must be non-null, because its value() is taken for the log call before the service is
     * reached.
     */
    public Integer startBackup(String datasetName, String description, RetentionType retentionClass) {
        logger.info(MsgKey.DATASET_BACKUP_START, datasetName, retentionClass.value());
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<Integer> backupVersionHolder = new Holder<Integer>();
        Holder<String> jobIdHolder = new Holder<String>();

        datasetClientV11.sdDatasetBackupStart(datasetName, description, retentionClass, Boolean.TRUE, messageHolder,
                backupVersionHolder, jobIdHolder);

        // Auto-unboxing does not happen here, so an unset holder comes back as a null Integer
        // rather than an exception.
        return backupVersionHolder.value;
    }

    /**
     * The end message is logged only after the service call returns normally; if the call throws,
     * nothing is logged.
     */
    public void endBackup(String datasetName, Integer backupVersion) {
        datasetClientV11.sdDatasetBackupEnd(datasetName, backupVersion);
        logger.info(MsgKey.DATASET_BACKUP_END, datasetName, backupVersion);
    }

    /**
     * A null deleteScope is passed to the service as null; otherwise its WSDL string value is
     * sent.
     */
    public void deleteBackup(String datasetName, Integer backupVersion, Integer backupId, DeleteScope deleteScope) {
        datasetClientV11.sdDatasetBackupDelete(datasetName, backupVersion, backupId, deleteScope == null ? null :
                deleteScope.getWsdlValue());
    }

    /**
     * Collects snapshot locators for one backup version and sends them in a single call. When
     * snapPoint is null, every snapshot of every snap point in the group is added; for example,
     * snap points holding 3 and 2 snapshots give 5 locators. When snapPoint is given, only its
     * snapshots are added and snapPointGroup is not read, so it may then be null.
     */
    public void addSnapshotsToBackup(String datasetName, Integer backupVersion, SnapPointGroup snapPointGroup,
            SnapPoint snapPoint) {
        ArrayOfSnapshotLocator snapshotList = new ArrayOfSnapshotLocator();
        if (snapPoint == null) {
            for (SnapPoint snapPointInGroup : snapPointGroup.getSnapPoints()) {
                for (Snapshot snapshot : snapPointInGroup.getSnapshots()) {
                    SnapshotLocator snapshotLocator = SnapshotTranslator.translateSnapshotToSnapshotLocator(snapshot);
                    snapshotList.getSnapshotLocator().add(snapshotLocator);
                }
            }
        } else {
            for (Snapshot snapshot : snapPoint.getSnapshots()) {
                SnapshotLocator snapshotLocator = SnapshotTranslator.translateSnapshotToSnapshotLocator(snapshot);
                snapshotList.getSnapshotLocator().add(snapshotLocator);
            }
        }
        // The fourth argument is always null here.
        datasetClientV11.sdDatasetBackupAdd(datasetName, backupVersion, snapshotList, null);
    }

    /**
     * Only the retention class is changed; the two arguments between the version and the retention
     * class are passed as null. retentionClass must be non-null because of the log call.
     */
    public void setBackupRetentionClass(String datasetName, Integer backupVersion, RetentionType retentionClass) {
        logger.info(MsgKey.DATASET_BACKUP_RETENTION_CLASS, backupVersion, datasetName, retentionClass.value());
        datasetClientV11.sdDatasetBackupRetentionChange(datasetName, backupVersion, null, null, retentionClass);
    }

    /**
     * Wraps the single version into a one-element list and returns the first status in the reply;
     * an empty reply makes get(0) throw IndexOutOfBoundsException.
     */
    public TransferStatus getBackupTransferStatus(String datasetName, int backupVersion) {
        return getBackupTransferStatus(datasetName, Arrays.asList(backupVersion)).get(0);
    }

    /**
     * Sends all requested versions in one status call, copied in the order of the input list, and
     * returns the TransferStatus list from the reply as it stands. The code does not reorder or
     * match entries to versions, and it depends on the service filling the status holder.
     */
    public List<TransferStatus> getBackupTransferStatus(String datasetName, List<Integer> backupVersions) {
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        ArrayOfBackupVersion backupVersionList = new ArrayOfBackupVersion();
        for (Integer backupVersion : backupVersions) {
            backupVersionList.getBackupVersion().add(backupVersion);
        }

        Holder<ArrayOfTransferStatus> backupTransferStatusHolder = new Holder<ArrayOfTransferStatus>();

        datasetClientV11
                .sdDatasetBackupStatus(datasetName, backupVersionList, messageHolder, backupTransferStatusHolder);

        return backupTransferStatusHolder.value.getTransferStatus();
    }

    /**
     * Reads the backup ids of one version through the service's iterator calls. Start returns a
     * member count and a tag, the tag drives the reads, and the same tag is passed to the end call
     * to close the iteration. Each returned BackupIdInfo becomes one BackupLocation holding its
     * id, node name and local flag.
     */
    public List<BackupLocation> getBackupLocations(String datasetName, int backupVersion) {
        List<BackupLocation> backupLocations = new ArrayList<BackupLocation>();

        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<Integer> countHolder = new Holder<Integer>();
        Holder<String> tagHolder = new Holder<String>();
        datasetClientV11.sdDatasetBackupVersionIterStart(datasetName, backupVersion, null, messageHolder, countHolder,
                tagHolder);

        // countHolder.value is unboxed into the int parameter, so a null count would throw
        // NullPointerException here.
        retrieveBackupLocationsIter(backupLocations, countHolder.value, tagHolder.value);

        datasetClientV11.sdDatasetBackupVersionIterEnd(tagHolder.value);

        return backupLocations;
    }

    /**
     * Appends one BackupLocation per BackupIdInfo until the list holds at least memberCount
     * entries; each request asks only for the number still missing. For example, with a count of 4
     * and a first reply of 3 ids, the next request asks for 1. The loop compares the number of ids
     * collected, not the number of BackupVersionInfo entries, against the count. The Boolean
     * holder passed to each call is never read.
     */
    private void retrieveBackupLocationsIter(List<BackupLocation> backupLocations, int memberCount, final String tag) {
        while (backupLocations.size() < memberCount) {
            Holder<SDMessage> messageHolder = new Holder<SDMessage>();
            Holder<ArrayOfBackupVersionInfo> backupVersionInfoHolder = new Holder<ArrayOfBackupVersionInfo>();
            datasetClientV11.sdDatasetBackupVersionIterNext(tag, memberCount - backupLocations.size(), messageHolder,
                    backupVersionInfoHolder, new Holder<Boolean>());

            for (BackupVersionInfo backupVersionInfo : backupVersionInfoHolder.value.getBackupVersionInfo()) {
                for (BackupIdInfo backupIdInfo : backupVersionInfo.getBackupIds().getBackupIdInfo()) {
                    BackupLocation backupLocation = new BackupLocation(backupIdInfo.getBackupId(), backupIdInfo
                            .getNodeName(), backupIdInfo.isLocal());
                    backupLocations.add(backupLocation);
                }
            }
        }
    }

    /**
     * Connects a backup's snapshots so that each original file system (a key of mountpointMap)
     * appears at its target mountpoint (the value). The snapshots and storage mappings are built
     * from the keys, and after the connect each target path is rediscovered. The result maps each
     * original file system to the file system discovered at its target. The connected-resources
     * holder is not read on this path, so the result depends only on discovery at the given paths.
     */
    public Map<HostMountedFileSystem, HostMountedFileSystem> connectHostMountedFileSystems(String datasetName,
            Map<HostMountedFileSystem, File> mountpointMap, TakenSnapshotBucket snapshotBucket, Integer backupVersion,
            Integer backupCopyId, String volumePrefix) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(mountpointMap.keySet());
        // A null backupCopyId is logged as "any" and passed on to the service as null.
        logger.info(MsgKey.DATASET_CONNECT_BEGIN, mountpointMap.keySet(), snapshotBucket, backupCopyId == null ?
                "any" : backupCopyId.toString(), backupVersion, datasetName);

        ArrayOfSnapshotLocator shapshotLocators = SnapshotTranslator.translateSnapshotsToSnapshotLocators(snapshots);
        ArrayOfStorageResourceMapping storageMappings =
                createStorageResourceMappingsForHostMountedFileSystems(mountpointMap);

        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<ArrayOfStorageResourceMapping> connectedStorageResources =
                new Holder<ArrayOfStorageResourceMapping>();

        datasetClientV11.sdDatasetBackupConnect(datasetName, backupVersion, backupCopyId, shapshotLocators,
                storageMappings, volumePrefix, messageHolder, connectedStorageResources);

        // Keys pass through the NoOpTransformer, and each target File is replaced by whatever
        // discoverStorage finds at that mountpoint after the connect.
        Map<HostMountedFileSystem, HostMountedFileSystem> hmfsMap = CollectionUtils.transform(
                mountpointMap,
                new NoOpTransformer<HostMountedFileSystem>(),
                new Transformer<File, HostMountedFileSystem>() {
                    @Override
                    public HostMountedFileSystem transform(File connectedMountpoint) {
                        return snapDriveDiscoveryController.discoverStorage(connectedMountpoint);
                    }
                }
        );

        // The discovered file systems are marked CloneState.CLONE with false as the last argument;
        // the restore-to-new-path methods use NOT_CLONE with true instead.
        CloneStateSetterVisitor.setCloneState(hmfsMap.values(), CloneState.CLONE, false);
        logger.info(MsgKey.DATASET_CONNECTED, mountpointMap.keySet(), hmfsMap.values());

        return hmfsMap;
    }

    /**
     * Connects backup LUNs for the base devices in the map keys, using each value's normalized LUN
     * path as the new resource name. Unlike the file-system variant, it reads the mappings the
     * service returns and resolves each connected LUN to a discovered base device through
     * findConnectedBaseDevices. That lookup throws SnapDriveException when any device cannot be
     * resolved.
     */
    public Map<BaseDevice, BaseDevice> connectBaseDevices(String datasetName, Map<BaseDevice, LUN> baseDeviceToLUNMap,
            TakenSnapshotBucket snapshotBucket, Integer backupVersion, Integer backupCopyId, String volumePrefix) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(baseDeviceToLUNMap.keySet());
        logger.info(MsgKey.DATASET_CONNECT_BEGIN, baseDeviceToLUNMap.keySet(), snapshots, backupCopyId == null ?
                "any" : backupCopyId.toString(), backupVersion, datasetName);

        ArrayOfSnapshotLocator shapshotLocators = SnapshotTranslator.translateSnapshotsToSnapshotLocators(snapshots);
        ArrayOfStorageResourceMapping storageMappings =
                createStorageResourceMappingsForBaseDevices(baseDeviceToLUNMap);
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<ArrayOfStorageResourceMapping> connectedStorageResources =
                new Holder<ArrayOfStorageResourceMapping>();

        datasetClientV11.sdDatasetBackupConnect(datasetName, backupVersion, backupCopyId, shapshotLocators,
                storageMappings, volumePrefix, messageHolder, connectedStorageResources);

        // The service's reply, not the request mappings, gives the new resource names used to find
        // each connected LUN.
        List<StorageResourceMapping> storageResourceMappings =
                connectedStorageResources.value.getStorageResourceMapping();

        Map<BaseDevice, BaseDevice> baseDeviceMap =
                findConnectedBaseDevices(baseDeviceToLUNMap, storageResourceMappings);

        CloneStateSetterVisitor.setCloneState(baseDeviceMap.values(), CloneState.CLONE, false);
        logger.info(MsgKey.DATASET_CONNECTED, baseDeviceToLUNMap.keySet(), baseDeviceMap.values());

        return baseDeviceMap;
    }

    /**
     * Builds one mapping per map entry. The original resource is the translated file system. The
     * new resource is a second translation of the same file system, with its name replaced by the
     * target mountpoint's absolute path, so only the name differs between the two.
     */
    private ArrayOfStorageResourceMapping createStorageResourceMappingsForHostMountedFileSystems(
            Map<HostMountedFileSystem, File> mountpointMap) {
        ArrayOfStorageResourceMapping storageMappings = new ArrayOfStorageResourceMapping();

        for (Map.Entry<HostMountedFileSystem, File> mountpointEntry : mountpointMap.entrySet()) {
            SDStorageResource originalStorageResource =
                    StorageResourceTranslator.translateSnapDriveOperableToStorageResource(mountpointEntry.getKey());

            SDStorageResource newStorageResource =
                    StorageResourceTranslator.translateSnapDriveOperableToStorageResource(mountpointEntry.getKey());
            // the connected mountpoint name is specified as the new resource name
            newStorageResource.setResourceName(mountpointEntry.getValue().getAbsolutePath());

            StorageResourceMapping storageResourceMapping = new StorageResourceMapping();
            storageResourceMapping.setOriginalStorageResource(originalStorageResource);
            // The generated setter takes a JAXBElement, so the new resource is wrapped with a
            // QName for the "newStorageResource" element of StorageResourceMapping.
            storageResourceMapping.setNewStorageResource(new JAXBElement<SDStorageResource>(SnapshotTranslator
                    .createQName(StorageResourceMapping.class, "newStorageResource"), SDStorageResource.class,
                    newStorageResource));
            storageMappings.getStorageResourceMapping().add(storageResourceMapping);
        }

        return storageMappings;
    }

    /**
     * Same as the file-system variant, except that the new resource name is the value LUN's
     * normalized path. findConnectedLun later matches replies against the original side of these
     * mappings by type and name.
     */
    private ArrayOfStorageResourceMapping createStorageResourceMappingsForBaseDevices(
            Map<BaseDevice, LUN> baseDeviceToLUNMap) {
        ArrayOfStorageResourceMapping storageMappings = new ArrayOfStorageResourceMapping();

        for (Map.Entry<BaseDevice, LUN> baseDeviceToLunEntry : baseDeviceToLUNMap.entrySet()) {
            SDStorageResource originalStorageResource =
                    StorageResourceTranslator.translateSnapDriveOperableToStorageResource(baseDeviceToLunEntry
                            .getKey());

            SDStorageResource newStorageResource =
                    StorageResourceTranslator.translateSnapDriveOperableToStorageResource(baseDeviceToLunEntry
                            .getKey());
            // the current LUN is specified as the new resource name
            newStorageResource.setResourceName(baseDeviceToLunEntry.getValue().getNormalizedPath());

            StorageResourceMapping storageResourceMapping = new StorageResourceMapping();
            storageResourceMapping.setOriginalStorageResource(originalStorageResource);
            storageResourceMapping.setNewStorageResource(new JAXBElement<SDStorageResource>(SnapshotTranslator
                    .createQName(StorageResourceMapping.class, "newStorageResource"), SDStorageResource.class,
                    newStorageResource));
            storageMappings.getStorageResourceMapping().add(storageResourceMapping);
        }

        return storageMappings;
    }

    /**
     * Restores single files in place. Parent directories are created first, one snapshot found for
     * the files becomes the only primary snapshot, and each file becomes an SD_FILE access point
     * named by its canonical absolute path. If the bucket finds no snapshot for the files, next()
     * throws NoSuchElementException before the service is called, but after the parent directories
     * have already been made.
     */
    public void restoreFiles(Set<HostMountedFileSystemFile> files, TakenSnapshotBucket snapshotBucket,
            String datasetName, Integer backupVersion, Integer backupCopyId) {
        // create the parent directories of the target restore files first
        fileRestoreHelper.makeParentDirectories(files);

        // pick any snapshot to specify all primary snapshots for files to restore
        Snapshot snapshot = snapshotBucket.findSnapshotsFor(files).iterator().next();
        // This single locator stands in for the files' primary snapshots, unlike the other restore
        // methods, which send every snapshot found.
        SnapshotLocator snapshotLocator = SnapshotTranslator.translateSnapshotToSnapshotLocator(snapshot);
        ArrayOfSnapshotLocator primarySnapshots = new ArrayOfSnapshotLocator();
        primarySnapshots.getSnapshotLocator().add(snapshotLocator);

        ArrayOfAccessPointSpecification accessPoints = new ArrayOfAccessPointSpecification();
        List<AccessPointSpecification> accessPointSpecifications = accessPoints.getAccessPointSpecification();

        for (HostMountedFileSystemFile file : files) {
            SDStorageResource accessPoint = new SDStorageResource();
            accessPoint.setResourceType(ResourceType.SD_FILE);
            // The canonical path is used, so the resource name is the resolved absolute path
            // rather than the path as the file was given.
            accessPoint.setResourceName(file.getCanonicalFile().getAbsolutePath());
            AccessPointSpecification accessPointSpecification = new AccessPointSpecification();
            accessPointSpecification.setAccessPoint(accessPoint);
            accessPointSpecifications.add(accessPointSpecification);
        }

        // Blocks until the poller sees the restore job finish.
        restore(datasetName, backupVersion, backupCopyId, primarySnapshots, accessPoints);

        // Runs only after restore returns normally; if the job fails and the poll throws, this
        // check is skipped.
        fileRestoreHelper.ensureFilesExist(files);
    }

    /**
     * Restores base devices in place. All snapshots found for the set become primary snapshots and
     * each device becomes an access point; the call returns once the polled job finishes.
     */
    public void restoreBaseDevices(BaseDeviceSet baseDevices, TakenSnapshotBucket snapshotBucket, String datasetName,
            Integer backupVersion, Integer backupCopyId) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(baseDevices);
        ArrayOfSnapshotLocator primarySnapshots = SnapshotTranslator.translateSnapshotsToSnapshotLocators(snapshots);
        ArrayOfAccessPointSpecification accessPoints =
                createAccessPointSpecificationsForSnapDriveOperables(baseDevices);

        restore(datasetName, backupVersion, backupCopyId, primarySnapshots, accessPoints);
    }

    /**
     * Same flow as restoreBaseDevices, applied to host volume groups.
     */
    public void restoreHostVolumeGroups(Set<HostVolumeGroup> volumeGroups, TakenSnapshotBucket snapshotBucket,
            String datasetName, Integer backupVersion, Integer backupCopyId) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(volumeGroups);
        ArrayOfSnapshotLocator primarySnapshots = SnapshotTranslator.translateSnapshotsToSnapshotLocators(snapshots);
        ArrayOfAccessPointSpecification accessPoints =
                createAccessPointSpecificationsForSnapDriveOperables(volumeGroups);

        restore(datasetName, backupVersion, backupCopyId, primarySnapshots, accessPoints);
    }

    /**
     * Same flow as restoreBaseDevices, applied to host-mounted file systems restored over
     * themselves.
     */
    public void restoreHostMountedFileSystems(Set<HostMountedFileSystem> fileSystems,
            TakenSnapshotBucket snapshotBucket, String datasetName, Integer backupVersion, Integer backupCopyId) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(fileSystems);
        ArrayOfSnapshotLocator primarySnapshots = SnapshotTranslator.translateSnapshotsToSnapshotLocators(snapshots);
        ArrayOfAccessPointSpecification accessPoints =
                createAccessPointSpecificationsForSnapDriveOperables(fileSystems);

        restore(datasetName, backupVersion, backupCopyId, primarySnapshots, accessPoints);
    }

    /**
     * Translates each operable into an SDStorageResource and wraps it as an access point, keeping
     * the set's iteration order; an empty set gives an empty array.
     */
    private ArrayOfAccessPointSpecification createAccessPointSpecificationsForSnapDriveOperables(
            Set<? extends SnapDriveOperable> snapDriveOperables) {
        ArrayOfAccessPointSpecification accessPoints = new ArrayOfAccessPointSpecification();
        List<AccessPointSpecification> accessPointSpecifications = accessPoints.getAccessPointSpecification();

        for (SnapDriveOperable snapDriveOperable : snapDriveOperables) {
            SDStorageResource accessPoint =
                    StorageResourceTranslator.translateSnapDriveOperableToStorageResource(snapDriveOperable);
            AccessPointSpecification accessPointSpecification = new AccessPointSpecification();
            accessPointSpecification.setAccessPoint(accessPoint);
            accessPointSpecifications.add(accessPointSpecification);
        }

        return accessPoints;
    }

    /**
     * Shared tail of every in-place restore. It collects the access-point names for the three log
     * lines, starts the restore job, then blocks on a new SnapDrivePoller that polls this object
     * with the returned job id. The polled JobResult is not returned, so callers learn of a
     * failure only through an exception from the poller. The message holder is not read.
     */
    private void restore(String datasetName, Integer backupVersion, Integer backupCopyId,
            ArrayOfSnapshotLocator primarySnapshots, ArrayOfAccessPointSpecification accessPoints) {
        List<String> resourceNames = CollectionUtils.transform(accessPoints.getAccessPointSpecification(),
                new ArrayList<String>(), new Transformer<AccessPointSpecification, String>() {
                    @Override
                    public String transform(AccessPointSpecification accessPointSpecification) {
                        return accessPointSpecification.getAccessPoint().getResourceName();
                    }
                });
        logger.info(MsgKey.DATASET_RESTORE_BEGIN, resourceNames, backupCopyId == null ? "any" : backupCopyId
                .toString(), backupVersion, datasetName);

        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<String> jobIdHolder = new Holder<String>();
        datasetClientV11.sdDatasetRestore(datasetName, backupVersion, backupCopyId, primarySnapshots, accessPoints,
                messageHolder, jobIdHolder);

        logger.info(MsgKey.DATASET_RESTORE_JOB, resourceNames, backupCopyId == null ? "any" : backupCopyId.toString(),
                backupVersion, datasetName);
        // A fresh poller is built for each restore from the current configBundle, so no polling
        // state is carried between calls.
        SnapDrivePoller<JobResult> snapDrivePoller = new SnapDrivePoller<JobResult>(configBundle);
        snapDrivePoller.poll(this, jobIdHolder.value);

        logger.info(MsgKey.DATASET_RESTORE_END, resourceNames, backupCopyId == null ? "any" : backupCopyId.toString(),
                backupVersion, datasetName);
    }

    /**
     * Restores file systems onto new storage inside tempVolumeOnPrimary, using the same mountpoint
     * mappings as connectHostMountedFileSystems. Afterwards each target mountpoint is rediscovered
     * to build the map from original to restored file system. Snapshot selection and the non-empty
     * check happen in restoreNewPath.
     */
    public Map<HostMountedFileSystem, HostMountedFileSystem> restoreHostMountedFileSystemsToNewPath(
            String datasetName, Map<HostMountedFileSystem, File> mountpointMap, TakenSnapshotBucket snapshotBucket,
            Integer backupVersion, Integer backupCopyId, String tempVolumeOnPrimary) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(mountpointMap.keySet());
        ArrayOfStorageResourceMapping storageMappings =
                createStorageResourceMappingsForHostMountedFileSystems(mountpointMap);

        RestoreNewPathResult restoreNewPathResult =
                restoreNewPath(datasetName, snapshots, backupVersion, backupCopyId, tempVolumeOnPrimary,
                        storageMappings);

        restoreNewPathResult.getConnectedResources();

        Map<HostMountedFileSystem, HostMountedFileSystem> hmfsMap = CollectionUtils.transform(
                mountpointMap,
                new NoOpTransformer<HostMountedFileSystem>(),
                new Transformer<File, HostMountedFileSystem>() {
                    @Override
                    public HostMountedFileSystem transform(File connectedMountpoint) {
                        return snapDriveDiscoveryController.discoverStorage(connectedMountpoint);
                    }
                }
        );

        // Restored copies are marked CloneState.NOT_CLONE with true, unlike the CLONE/false
        // marking used after a connect.
        CloneStateSetterVisitor.setCloneState(hmfsMap.values(), CloneState.NOT_CLONE, true);

        return hmfsMap;
    }

    /**
     * Restores base devices onto new storage in tempVolumeOnPrimary. The connected resources in
     * the job result give the new LUN for each device, and findConnectedBaseDevices resolves each
     * LUN to a discovered base device.
     */
    public Map<BaseDevice, BaseDevice> restoreBaseDevicesToNewPath(String datasetName,
            Map<BaseDevice, LUN> baseDeviceToLUNMap, TakenSnapshotBucket snapshotBucket, Integer backupVersion,
            Integer backupCopyId, String tempVolumeOnPrimary) {
        Set<? extends Snapshot> snapshots = snapshotBucket.findSnapshotsFor(baseDeviceToLUNMap.keySet());
        ArrayOfStorageResourceMapping storageMappings = createStorageResourceMappingsForBaseDevices(
                baseDeviceToLUNMap);

        RestoreNewPathResult restoreNewPathResult =
                restoreNewPath(datasetName, snapshots, backupVersion, backupCopyId, tempVolumeOnPrimary,
                        storageMappings);

        List<StorageResourceMapping> storageResourceMappings =
                restoreNewPathResult.getConnectedResources().getStorageResourceMapping();

        Map<BaseDevice, BaseDevice> baseDeviceMap = findConnectedBaseDevices(baseDeviceToLUNMap,
                storageResourceMappings);

        CloneStateSetterVisitor.setCloneState(baseDeviceMap.values(), CloneState.NOT_CLONE, true);

        return baseDeviceMap;
    }

    /**
     * Runs one full base-device discovery, then pairs each original device (a map key) with the
     * discovered device found by its connected LUN. The LUN values of the input map are not read
     * here; only the keys are. Any device that cannot be resolved throws SnapDriveException, so
     * callers get either a complete map or no map at all.
     */
    private Map<BaseDevice, BaseDevice> findConnectedBaseDevices(Map<BaseDevice, LUN> baseDeviceToLUNMap,
            List<StorageResourceMapping> storageResourceMappings) {
        BaseDeviceSet baseDeviceSet = snapDriveDiscoveryController.discoverAllBaseDevices();
        Map<BaseDevice, BaseDevice> baseDeviceMap = new HashMap<BaseDevice, BaseDevice>();

        for (BaseDevice baseDevice : baseDeviceToLUNMap.keySet()) {
            // look up the connected LUN in the storage resource mappings
            LUN connectedLun = findConnectedLun(storageResourceMappings, baseDevice);
            // A null result means discovery did not see a device on the connected LUN, and that
            // case is turned into the exception below.
            BaseDevice connectedBaseDevice = baseDeviceSet.findByLUN(connectedLun);
            if (connectedBaseDevice == null) {
                throw new SnapDriveException(logger.debug(MsgKey.DATASET_UNABLE_TO_FIND_BASE_DEVICE,
                        baseDevice.getAbsoluteIdentifier()));
            }
            baseDeviceMap.put(baseDevice, connectedBaseDevice);
        }

        return baseDeviceMap;
    }

    /**
     * Translates the base device again and scans the returned mappings for the first one whose
     * original resource has the same type and the same name. The LUN is built from that mapping's
     * new resource name, with CloneState.UNKNOWN. For example, a mapping whose original matches
     * the device and whose new name is a LUN path yields a LUN at that path. When no mapping
     * matches, it throws SnapDriveException.
     */
    private LUN findConnectedLun(List<StorageResourceMapping> storageResourceMappings, BaseDevice baseDevice) {
        SDStorageResource expectedOriginalStorageResource =
                StorageResourceTranslator.translateSnapDriveOperableToStorageResource(baseDevice);
        for (StorageResourceMapping storageResourceMapping : storageResourceMappings) {
            SDStorageResource originalStorageResource = storageResourceMapping.getOriginalStorageResource();
            if (originalStorageResource.getResourceType()
                    .equals(expectedOriginalStorageResource.getResourceType()) &&
                    originalStorageResource.getResourceName().equals(
                            expectedOriginalStorageResource.getResourceName())) {
                SDStorageResource newStorageResource =
                        storageResourceMapping.getNewStorageResource().getValue();
                return new LUN(newStorageResource.getResourceName(), CloneState.UNKNOWN);
            }
        }
        throw new SnapDriveException(logger.debug(MsgKey.DATASET_UNABLE_TO_FIND_BASE_DEVICE,
                baseDevice.getAbsoluteIdentifier()));
    }

    /**
     * Builds one RestoreNewPathParam that holds a single primary snapshot, every storage mapping
     * and the target volume name. It starts the new-path restore job, polls this object until the
     * job ends, and returns the RestoreNewPathResult produced by the poll.
     */
    private RestoreNewPathResult restoreNewPath(String datasetName, Set<? extends Snapshot> snapshots,
            Integer backupVersion, Integer backupCopyId, String tempVolumeOnPrimary,
            ArrayOfStorageResourceMapping storageMappings) {
        // Spring's Assert.notEmpty throws IllegalArgumentException for a null or empty set, so
        // next() below always has an element.
        Assert.notEmpty(snapshots, "Internal error, snapshot set for restore is empty");

        // pick any snapshot to specify all primary snapshots
        @SuppressWarnings("null")
        Snapshot snapshot = snapshots.iterator().next();
        SnapshotLocator primarySnapshot = SnapshotTranslator.translateSnapshotToSnapshotLocator(snapshot);

        RestoreNewPathParam.NewStoragePath newStoragePath = new RestoreNewPathParam.NewStoragePath();
        newStoragePath.setStorageVolumeName(tempVolumeOnPrimary);

        RestoreNewPathParam restoreNewPathParam = new RestoreNewPathParam();
        restoreNewPathParam.setPrimarySnapshot(primarySnapshot);
        restoreNewPathParam.setStorageResourceMappings(storageMappings);
        restoreNewPathParam.setNewStoragePath(newStoragePath);

        // The request array always carries exactly one parameter entry, whatever the number of
        // mappings.
        ArrayOfRestoreNewPathParam restoreNewPathParams = new ArrayOfRestoreNewPathParam();
        restoreNewPathParams.getRestoreNewPathParam().add(restoreNewPathParam);

        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<String> jobIdHolder = new Holder<String>();

        @SuppressWarnings("null")
        List<String> resourceNames = CollectionUtils.transform(storageMappings.getStorageResourceMapping(),
                new ArrayList<String>(), new Transformer<StorageResourceMapping, String>() {
                    @Override
                    public String transform(StorageResourceMapping storageResourceMapping) {
                        return storageResourceMapping.getOriginalStorageResource().getResourceName();
                    }
                });

        // Names in the log are the original resource names of the mappings, not the new targets.
        logger.info(MsgKey.DATASET_RESTORE_NEW_PATH_BEGIN, resourceNames, backupCopyId == null ? "any" : backupCopyId
                .toString(), backupVersion, datasetName);
        datasetClientV11.sdDatasetRestoreNewPath(datasetName, backupVersion, backupCopyId, restoreNewPathParams,
                messageHolder, jobIdHolder);

        // Unlike the in-place restore log, this line includes the job id.
        logger.info(MsgKey.DATASET_RESTORE_NEW_PATH_JOB, jobIdHolder.value, resourceNames, backupCopyId == null ?
                "any" : backupCopyId.toString(), backupVersion, datasetName);

        // The poller is typed to RestoreNewPathResult, so its poll result is returned directly to
        // the callers that read the connected resources.
        SnapDrivePoller<RestoreNewPathResult> snapDrivePoller = new SnapDrivePoller<RestoreNewPathResult>(configBundle);
        RestoreNewPathResult restoreNewPathResult = snapDrivePoller.poll(this, jobIdHolder.value);

        logger.info(MsgKey.DATASET_RESTORE_NEW_PATH_END, resourceNames, backupCopyId == null ? "any" : backupCopyId
                .toString(), backupVersion, datasetName);
        return restoreNewPathResult;
    }

    /**
     * Fetches the finished job's result for the poller. A SnapDriveMessageException is rethrown as
     * SnapDrivePolleeMessageException carrying whatever the result holder held when the call
     * failed, which may be null. Other exceptions propagate unchanged.
     */
    @Override
    public JobResult getJobResult(String jobId) {
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<JobResult> jobResultHolder = new Holder<JobResult>();
        try {
            datasetClientV11.sdDatasetJobResult(jobId, messageHolder, jobResultHolder);
        } catch (SnapDriveMessageException e) {
            throw new SnapDrivePolleeMessageException(e, jobResultHolder.value);
        }
        return jobResultHolder.value;
    }

    /**
     * Returns the job status from the holder for the poller; the service message is not read.
     */
    @Override
    public JobStatus getJobStatus(String jobId) {
        Holder<SDMessage> messageHolder = new Holder<SDMessage>();
        Holder<JobStatus> statusHolder = new Holder<JobStatus>();
        datasetClientV11.sdDatasetJobStatus(jobId, messageHolder, statusHolder);
        return statusHolder.value;
    }

    @LazilyAutowired
    public void setDatasetClientV11(SDDatasetV11 datasetClientV11) {
        this.datasetClientV11 = datasetClientV11;
    }

    @LazilyAutowired
    void setSnapDriveDiscoveryController(SnapDriveDiscoveryController snapDriveDiscoveryController) {
        this.snapDriveDiscoveryController = snapDriveDiscoveryController;
    }

    @Autowired
    void setFileRestoreHelper(FileRestoreHelper fileRestoreHelper) {
        this.fileRestoreHelper = fileRestoreHelper;
    }

    /**
     * Has no injection annotation; normal wiring goes through the field injection on configBundle.
     */
    void setConfigBundle(ConfigBundle configBundle) {
        this.configBundle = configBundle;
    }
}
