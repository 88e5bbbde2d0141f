/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): its daemon's dataset service
 * (SDDatasetV11), on the stand-in's state.
 */
package standin.snapdrive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.jws.WebService;
import javax.xml.ws.Holder;

import com.soltevo.snapdrive.common.v_1.AccessPointSpecification;
import com.soltevo.snapdrive.common.v_1.ArrayOfAccessPointSpecification;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapdrive.common.v_1.ResourceType;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapdrive.common.v_1_1.ArrayOfStorageResourceMapping;
import com.soltevo.snapdrive.common.v_1_1.StorageResourceMapping;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupIdInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupVersion;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfBackupVersionInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfDatasetPolicyInfo;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfMetadata;
import com.soltevo.snapdrive.dataset.v_1.ArrayOfTransferStatus;
import com.soltevo.snapdrive.dataset.v_1.BackupIdInfo;
import com.soltevo.snapdrive.dataset.v_1.BackupVersionInfo;
import com.soltevo.snapdrive.dataset.v_1.DatasetInfo;
import com.soltevo.snapdrive.dataset.v_1.DatasetMemberInfo;
import com.soltevo.snapdrive.dataset.v_1.DatasetPolicyInfo;
import com.soltevo.snapdrive.dataset.v_1.Metadata;
import com.soltevo.snapdrive.dataset.v_1.RetentionType;
import com.soltevo.snapdrive.dataset.v_1.WhatToDelete;
import com.soltevo.snapdrive.dataset.v_1_1.ArrayOfRestoreNewPathParam;
import com.soltevo.snapdrive.dataset.v_1_1.RestoreNewPathParam;
import com.soltevo.snapdrive.dataset.v_1_1.RestoreNewPathResult;
import com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11;

import standin.snapdrive.DatasetOperations.DatasetError;
import standin.snapdrive.DatasetOperations.Mapping;
import standin.snapdrive.DatasetOperations.NewPath;
import standin.snapdrive.DatasetOperations.Source;
import standin.snapdrive.Datasets.Backup;
import standin.snapdrive.Datasets.Copy;
import standin.snapdrive.Datasets.Dataset;
import standin.snapdrive.Datasets.Member;
import standin.snapdrive.Datasets.Policy;
import standin.snapdrive.Datasets.SnapshotRef;

/**
 * The dataset service of the stand-in's daemon. Every outcome is an {@link SDMessage} built by
 * {@link DaemonMessages}: 0 success, 1 nothing to do, 100 ({@code SDAPI_NO_HOST_ENTITY}) an unknown dataset, backup
 * version, copy, snapshot, resource or iteration tag, and the daemon's codes otherwise (see
 * {@link DatasetOperations}'s constants; a failure of the storage work gives its {@link SnapDriveError}'s code). The
 * work and the state are {@link DatasetOperations}' and {@link Datasets}'. Restores run as {@link DaemonJobs}, and
 * iterations and jobs live as long as the daemon does.
 */
@WebService(endpointInterface = "com.soltevo.snapdrive.dataset.v_1_1.SDDatasetV11", serviceName = "SDDatasetV11Service",
        portName = "SDDataset_V11", targetNamespace = "urn:snapdrive:dataset:v_1_1")
public class DatasetService implements SDDatasetV11 {

    /** A started iteration: what kind of items it hands out, and those not handed out yet. */
    private static final class Iteration {
        final String kind;
        final Deque<Object> items;

        Iteration(String kind, Collection<?> items) {
            this.kind = kind;
            this.items = new ArrayDeque<Object>(items);
        }
    }

    /** An asynchronous job and, once it has finished, its result. */
    private static final class Job {
        volatile JobStatus status = JobStatus.QUEUED;
        volatile JobResult result;
    }

    private static final Map<String, Iteration> ITERATIONS = new ConcurrentHashMap<String, Iteration>();
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final DaemonJobs<Job> JOBS = new DaemonJobs<Job>("dataset");
    private static final com.soltevo.snapdrive.common.v_1.ObjectFactory COMMON =
            new com.soltevo.snapdrive.common.v_1.ObjectFactory();

    public DatasetService() {
    }

    // ------------------------------------------------------------------ messages

    private static SDMessage failure(RuntimeException e, String source) {
        if (e instanceof DatasetError) {
            int code = ((DatasetError) e).code;
            String category;
            switch (code) {
                case DatasetOperations.NO_HOST_ENTITY:
                    category = DaemonMessages.HOST;
                    break;
                case DatasetOperations.INVALID:
                case DatasetOperations.NOT_SUPPORTED:
                    category = DaemonMessages.REQUEST;
                    break;
                case DatasetOperations.FAILED:
                    category = DaemonMessages.INTERNAL;
                    break;
                default:
                    category = DaemonMessages.STORAGE;
                    break;
            }
            return DaemonMessages.error(code, category, source, e.getMessage());
        }
        if (e instanceof IllegalArgumentException) {
            return DaemonMessages.error(DatasetOperations.INVALID, DaemonMessages.REQUEST, source, e.getMessage());
        }
        return DaemonMessages.internal(e, source);
    }

    /**
     * Runs work on the state under the lock; a failure becomes an error message.
     */
    private static SDMessage work(String source, Function<DatasetOperations, SDMessage> work) {
        try {
            return DatasetOperations.run(work);
        } catch (RuntimeException e) {
            return failure(e, source);
        }
    }

    private static String nextTag(String kind) {
        return kind + "-" + COUNTER.incrementAndGet();
    }

    // ------------------------------------------------------------------ conversions

    private static List<Member> members(ArrayOfSDStorageResource resources) {
        List<Member> members = new ArrayList<Member>();
        if (resources != null) {
            for (SDStorageResource resource : resources.getSDStorageResource()) {
                members.add(new Member(resource.getResourceType() == null ? null : resource.getResourceType().name(),
                        resource.getResourceName()));
            }
        }
        return members;
    }

    private static SDStorageResource resource(String type, String name) {
        SDStorageResource resource = new SDStorageResource();
        resource.setResourceType(ResourceType.valueOf(type));
        resource.setResourceName(name);
        return resource;
    }

    private static String value(javax.xml.bind.JAXBElement<String> element) {
        return element == null ? null : element.getValue();
    }

    private static SnapshotRef ref(SnapshotLocator locator) {
        return new SnapshotRef(value(locator.getStorageSystemName()), value(locator.getStorageVolumeName()),
                locator.getSnapshotName());
    }

    private static List<String> names(ArrayOfSnapshotLocator locators) {
        List<String> names = new ArrayList<String>();
        if (locators != null) {
            for (SnapshotLocator locator : locators.getSnapshotLocator()) {
                if (locator != null && locator.getSnapshotName() != null) {
                    names.add(locator.getSnapshotName());
                }
            }
        }
        return names;
    }

    private static List<Mapping> mappings(ArrayOfStorageResourceMapping mappings) {
        List<Mapping> result = new ArrayList<Mapping>();
        if (mappings != null) {
            for (StorageResourceMapping mapping : mappings.getStorageResourceMapping()) {
                SDStorageResource original = mapping.getOriginalStorageResource();
                SDStorageResource target = mapping.getNewStorageResource() == null ? null
                        : mapping.getNewStorageResource().getValue();
                if (original == null || original.getResourceType() == null) {
                    throw new DatasetError(DatasetOperations.INVALID, "a mapping needs its original resource and its type");
                }
                result.add(new Mapping(original.getResourceType().name(), original.getResourceName(),
                        target == null ? null : target.getResourceName()));
            }
        }
        return result;
    }

    private static ArrayOfStorageResourceMapping mapped(List<Mapping> mappings, List<String> names) {
        ArrayOfStorageResourceMapping result = new ArrayOfStorageResourceMapping();
        for (int i = 0; i < mappings.size(); i++) {
            Mapping mapping = mappings.get(i);
            StorageResourceMapping connected = new StorageResourceMapping();
            connected.setOriginalStorageResource(resource(mapping.type, mapping.original));
            connected.setNewStorageResource(new com.soltevo.snapdrive.common.v_1_1.ObjectFactory()
                    .createStorageResourceMappingNewStorageResource(resource(mapping.type, names.get(i))));
            result.getStorageResourceMapping().add(connected);
        }
        return result;
    }

    // ------------------------------------------------------------------ datasets

    @Override
    public SDMessage sdDatasetCreate(String datasetName, String description, String applicationName,
            String applicationServerName, String applicationVersion) {
        String source = "SDDatasetCreate";
        return work(source, w -> {
            w.createDataset(datasetName, description, applicationName, applicationServerName, applicationVersion);
            return DaemonMessages.success(source, "dataset " + datasetName + " created");
        });
    }

    @Override
    public SDMessage sdDatasetDelete(String datasetName) {
        String source = "SDDatasetDelete";
        return work(source, w -> {
            w.deleteDataset(datasetName);
            return DaemonMessages.success(source, "dataset " + datasetName + " deleted");
        });
    }

    @Override
    public void sdDatasetGetInfo(String datasetName, Holder<SDMessage> sdMessage, Holder<DatasetInfo> datasetInfo) {
        String source = "SDDatasetGetInfo";
        sdMessage.value = work(source, w -> {
            DatasetInfo info = new DatasetInfo();
            info.setConformanceStatus(w.conformance(w.requireDataset(datasetName)));
            datasetInfo.value = info;
            return DaemonMessages.success(source, "dataset " + datasetName + " is "
                    + info.getConformanceStatus().value());
        });
    }

    @Override
    public void sdDatasetMetadataGet(String datasetName, Holder<SDMessage> sdMessage, Holder<ArrayOfMetadata> metadata) {
        String source = "SDDatasetMetadataGet";
        sdMessage.value = work(source, w -> {
            ArrayOfMetadata result = new ArrayOfMetadata();
            for (Map.Entry<String, String> entry : w.requireDataset(datasetName).metadata.entrySet()) {
                Metadata field = new Metadata();
                field.setFieldName(entry.getKey());
                field.setFieldValue(entry.getValue());
                result.getMetadata().add(field);
            }
            metadata.value = result;
            return DaemonMessages.success(source, result.getMetadata().size() + " metadata fields");
        });
    }

    /** Replaces the dataset's metadata with the given fields. */
    @Override
    public SDMessage sdDatasetMetadataSet(String datasetName, ArrayOfMetadata metadata) {
        String source = "SDDatasetMetadataSet";
        return work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            List<Metadata> fields = metadata == null ? new ArrayList<Metadata>() : metadata.getMetadata();
            for (Metadata field : fields) {
                if (field.getFieldName() == null || field.getFieldName().isEmpty()) {
                    throw new DatasetError(DatasetOperations.INVALID, "a metadata field needs a name");
                }
            }
            dataset.metadata.clear();
            for (Metadata field : fields) {
                dataset.metadata.put(field.getFieldName(), field.getFieldValue());
            }
            return DaemonMessages.success(source, "metadata of dataset " + datasetName + " set");
        });
    }

    @Override
    public void sdDatasetProtectionPolicyGet(String datasetName, Holder<SDMessage> sdMessage, Holder<String> policyName) {
        String source = "SDDatasetProtectionPolicyGet";
        sdMessage.value = work(source, w -> {
            policyName.value = w.requireDataset(datasetName).policy;
            return DaemonMessages.success(source, "protection policy of dataset " + datasetName + ": " + policyName.value);
        });
    }

    @Override
    public SDMessage sdDatasetProtectionPolicySet(String datasetName, String policyName) {
        String source = "SDDatasetProtectionPolicySet";
        return work(source, w -> {
            w.setPolicy(w.requireDataset(datasetName), policyName);
            return DaemonMessages.success(source, "protection policy of dataset " + datasetName + " set to " + policyName);
        });
    }

    // ------------------------------------------------------------------ members

    @Override
    public SDMessage sdDatasetMemberAdd(String datasetName, ArrayOfSDStorageResource datasetAccessPoints, String hostName,
            String clusterName) {
        String source = "SDDatasetMemberAdd";
        return work(source, w -> {
            int added = w.addMembers(w.requireDataset(datasetName), members(datasetAccessPoints));
            String text = added + " members added to dataset " + datasetName;
            return added == 0 ? DaemonMessages.noOperation(source, text) : DaemonMessages.success(source, text);
        });
    }

    @Override
    public SDMessage sdDatasetMemberRemove(String datasetName, ArrayOfSDStorageResource datasetAccessPoints,
            String hostName, String clusterName) {
        String source = "SDDatasetMemberRemove";
        return work(source, w -> {
            List<Member> members = members(datasetAccessPoints);
            w.removeMembers(w.requireDataset(datasetName), members);
            return DaemonMessages.success(source, members.size() + " members removed from dataset " + datasetName);
        });
    }

    @Override
    public void sdDatasetMemberIterStart(String datasetName, Holder<SDMessage> sdMessage, Holder<Integer> count,
            Holder<String> tag) {
        String source = "SDDatasetMemberIterStart";
        sdMessage.value = work(source, w -> {
            List<Member> members = new ArrayList<Member>(w.requireDataset(datasetName).members);
            String id = nextTag("member");
            ITERATIONS.put(id, new Iteration("member", members));
            count.value = members.size();
            tag.value = id;
            return DaemonMessages.success(source, members.size() + " members of dataset " + datasetName);
        });
    }

    @Override
    public void sdDatasetMemberIterNext(String tag, int maxRecords, Holder<SDMessage> sdMessage,
            Holder<ArrayOfDatasetMemberInfo> datasetMemberInfos) {
        ArrayOfDatasetMemberInfo result = new ArrayOfDatasetMemberInfo();
        sdMessage.value = next("SDDatasetMemberIterNext", tag, "member", maxRecords, item -> {
            Member member = (Member) item;
            ArrayOfSDStorageResource accessPoints = new ArrayOfSDStorageResource();
            accessPoints.getSDStorageResource().add(resource(member.type, member.name));
            DatasetMemberInfo info = new DatasetMemberInfo();
            info.setDatasetAccessPoints(accessPoints);
            result.getDatasetMemberInfo().add(info);
        });
        datasetMemberInfos.value = result;
    }

    @Override
    public SDMessage sdDatasetMemberIterEnd(String tag) {
        return end("SDDatasetMemberIterEnd", tag, "member");
    }

    // ------------------------------------------------------------------ policies

    @Override
    public void sdDatasetPolicyIterStart(Holder<SDMessage> sdMessage, Holder<Integer> count, Holder<String> tag) {
        String source = "SDDatasetPolicyIterStart";
        try {
            List<Policy> policies = Datasets.policies();
            String id = nextTag("policy");
            ITERATIONS.put(id, new Iteration("policy", policies));
            count.value = policies.size();
            tag.value = id;
            sdMessage.value = DaemonMessages.success(source, policies.size() + " protection policies");
        } catch (RuntimeException e) {
            sdMessage.value = failure(e, source);
        }
    }

    @Override
    public void sdDatasetPolicyIterNext(String tag, int maxRecords, Holder<SDMessage> sdMessage,
            Holder<ArrayOfDatasetPolicyInfo> datasetPolicyInfos) {
        ArrayOfDatasetPolicyInfo result = new ArrayOfDatasetPolicyInfo();
        sdMessage.value = next("SDDatasetPolicyIterNext", tag, "policy", maxRecords, item -> {
            Policy policy = (Policy) item;
            DatasetPolicyInfo info = new DatasetPolicyInfo();
            info.setPolicyName(policy.name);
            info.setIsModifiable(policy.modifiable);
            result.getDatasetPolicyInfo().add(info);
        });
        datasetPolicyInfos.value = result;
    }

    @Override
    public SDMessage sdDatasetPolicyIterEnd(String tag) {
        return end("SDDatasetPolicyIterEnd", tag, "policy");
    }

    // ------------------------------------------------------------------ iterations

    /**
     * Hands out at most {@code maxRecords} (at least one) items of an iteration.
     */
    private static SDMessage next(String source, String tag, String kind, int maxRecords, Consumer<Object> add) {
        Iteration iteration = tag == null ? null : ITERATIONS.get(tag);
        if (iteration == null || !iteration.kind.equals(kind)) {
            return DaemonMessages.error(DatasetOperations.NO_HOST_ENTITY, DaemonMessages.REQUEST, source,
                    "no " + kind + " iteration " + tag);
        }
        int handed = 0;
        synchronized (iteration) {
            while (handed < Math.max(1, maxRecords) && !iteration.items.isEmpty()) {
                add.accept(iteration.items.removeFirst());
                handed++;
            }
        }
        return handed == 0 ? DaemonMessages.noOperation(source, "no records left")
                : DaemonMessages.success(source, handed + " records");
    }

    private static SDMessage end(String source, String tag, String kind) {
        Iteration iteration = tag == null ? null : ITERATIONS.remove(tag);
        if (iteration == null || !iteration.kind.equals(kind)) {
            return DaemonMessages.error(DatasetOperations.NO_HOST_ENTITY, DaemonMessages.REQUEST, source,
                    "no " + kind + " iteration " + tag);
        }
        return DaemonMessages.success(source, kind + " iteration " + tag + " ended");
    }

    // ------------------------------------------------------------------ backups

    @Override
    public void sdDatasetBackupStart(String datasetName, String description, RetentionType retentionType,
            Boolean localBackup, Holder<SDMessage> sdMessage, Holder<Integer> backupVersion, Holder<String> jobId) {
        String source = "SDDatasetBackupStart";
        sdMessage.value = work(source, w -> {
            Backup backup = w.startBackup(w.requireDataset(datasetName), description, retentionType, localBackup);
            backupVersion.value = backup.version;
            SDMessage done = DaemonMessages.success(source, "backup version " + backup.version + " of dataset "
                    + datasetName + " started");
            Job job = new Job();
            job.result = new JobResult();
            job.result.setMessage(COMMON.createJobResultMessage(done));
            job.status = JobStatus.COMPLETED;
            String id = JOBS.newId();
            JOBS.put(id, job);
            jobId.value = id;
            return done;
        });
    }

    @Override
    public SDMessage sdDatasetBackupAdd(String datasetName, Integer backupVersion, ArrayOfSnapshotLocator snapshots,
            String description) {
        String source = "SDDatasetBackupAdd";
        return work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Backup backup = w.requireBackup(dataset, backupVersion);
            List<SnapshotRef> refs = new ArrayList<SnapshotRef>();
            if (snapshots != null) {
                for (SnapshotLocator locator : snapshots.getSnapshotLocator()) {
                    refs.add(ref(locator));
                }
            }
            int added = w.addSnapshots(backup, refs, description);
            String text = added + " snapshots added to backup version " + backupVersion + " of dataset " + datasetName;
            return added == 0 ? DaemonMessages.noOperation(source, text) : DaemonMessages.success(source, text);
        });
    }

    @Override
    public SDMessage sdDatasetBackupEnd(String datasetName, Integer backupVersion) {
        String source = "SDDatasetBackupEnd";
        return work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Backup backup = w.requireBackup(dataset, backupVersion);
            w.endBackup(dataset, backup);
            return DaemonMessages.success(source, "backup version " + backupVersion + " of dataset " + datasetName
                    + " ended (transfer " + backup.transfer.value() + ")");
        });
    }

    @Override
    public SDMessage sdDatasetBackupDelete(String datasetName, Integer backupVersion, Integer backupId,
            WhatToDelete whatToDelete) {
        String source = "SDDatasetBackupDelete";
        return work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Backup backup = w.requireBackup(dataset, backupVersion);
            if (!w.deleteBackup(dataset, backup, backupId, whatToDelete)) {
                return DaemonMessages.noOperation(source, "backup version " + backupVersion + " of dataset "
                        + datasetName + " has no copy of scope " + whatToDelete);
            }
            return DaemonMessages.success(source, "copies of backup version " + backupVersion + " of dataset "
                    + datasetName + " deleted");
        });
    }

    @Override
    public SDMessage sdDatasetBackupRetentionChange(String datasetName, Integer backupVersion, Integer backupId,
            Long retentionDuration, RetentionType retentionType) {
        String source = "SDDatasetBackupRetentionChange";
        return work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Backup backup = w.requireBackup(dataset, backupVersion);
            if (backupId != null) {
                w.copies(dataset, backup, backupId);
            }
            if (retentionType == null && retentionDuration == null) {
                throw new DatasetError(DatasetOperations.INVALID, "no retention type or duration given");
            }
            if (retentionType != null) {
                backup.retention = retentionType;
            }
            if (retentionDuration != null) {
                backup.retentionDuration = retentionDuration;
            }
            return DaemonMessages.success(source, "retention of backup version " + backupVersion + " of dataset "
                    + datasetName + " changed");
        });
    }

    @Override
    public void sdDatasetBackupStatus(String datasetName, ArrayOfBackupVersion backupVersions, Holder<SDMessage> sdMessage,
            Holder<ArrayOfTransferStatus> transferStatuses) {
        String source = "SDDatasetBackupStatus";
        sdMessage.value = work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            ArrayOfTransferStatus result = new ArrayOfTransferStatus();
            if (backupVersions != null) {
                for (Integer version : backupVersions.getBackupVersion()) {
                    result.getTransferStatus().add(w.requireBackup(dataset, version).transfer);
                }
            }
            transferStatuses.value = result;
            return DaemonMessages.success(source, result.getTransferStatus().size() + " transfer statuses");
        });
    }

    @Override
    public void sdDatasetBackupVersionIterStart(String datasetName, int backupVersion, Integer backupId,
            Holder<SDMessage> sdMessage, Holder<Integer> count, Holder<String> tag) {
        String source = "SDDatasetBackupVersionIterStart";
        sdMessage.value = work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            List<Copy> copies = w.copies(dataset, w.requireBackup(dataset, backupVersion), backupId);
            String id = nextTag("backup");
            ITERATIONS.put(id, new Iteration("backup", copies));
            count.value = copies.size();
            tag.value = id;
            return DaemonMessages.success(source, copies.size() + " copies of backup version " + backupVersion
                    + " of dataset " + datasetName);
        });
    }

    @Override
    public void sdDatasetBackupVersionIterNext(String tag, int maxRecords, Holder<SDMessage> sdMessage,
            Holder<ArrayOfBackupVersionInfo> backupVersionInfos, Holder<Boolean> moreRecords) {
        ArrayOfBackupIdInfo ids = new ArrayOfBackupIdInfo();
        sdMessage.value = next("SDDatasetBackupVersionIterNext", tag, "backup", maxRecords, item -> {
            Copy copy = (Copy) item;
            BackupIdInfo info = new BackupIdInfo();
            info.setBackupId(copy.id);
            info.setNodeName(copy.node);
            info.setLocal(copy.local);
            ids.getBackupIdInfo().add(info);
        });
        ArrayOfBackupVersionInfo result = new ArrayOfBackupVersionInfo();
        if (!ids.getBackupIdInfo().isEmpty()) {
            BackupVersionInfo info = new BackupVersionInfo();
            info.setBackupIds(ids);
            result.getBackupVersionInfo().add(info);
        }
        backupVersionInfos.value = result;
        Iteration iteration = tag == null ? null : ITERATIONS.get(tag);
        moreRecords.value = iteration != null && !iteration.items.isEmpty();
    }

    @Override
    public SDMessage sdDatasetBackupVersionIterEnd(String tag) {
        return end("SDDatasetBackupVersionIterEnd", tag, "backup");
    }

    // ------------------------------------------------------------------ connects and restores

    @Override
    public void sdDatasetBackupConnect(String datasetName, Integer backupVersion, Integer backupId,
            ArrayOfSnapshotLocator primarySnapshots, ArrayOfStorageResourceMapping storageResourceMappings,
            String volumePrefix, Holder<SDMessage> sdMessage, Holder<ArrayOfStorageResourceMapping> connectedResources) {
        String source = "SDDatasetBackupConnect";
        sdMessage.value = work(source, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Source from = w.source(dataset, w.requireBackup(dataset, backupVersion), backupId, names(primarySnapshots));
            List<Mapping> mappings = mappings(storageResourceMappings);
            List<String> connected = w.connect(from, mappings,
                    volumePrefix == null || volumePrefix.isEmpty() ? null : volumePrefix);
            connectedResources.value = mapped(mappings, connected);
            return DaemonMessages.success(source, String.join("; ", w.getMessages()));
        });
    }

    @Override
    public void sdDatasetRestore(String datasetName, Integer backupVersion, Integer backupId,
            ArrayOfSnapshotLocator primarySnapshots, ArrayOfAccessPointSpecification accessPoints,
            Holder<SDMessage> sdMessage, Holder<String> jobId) {
        String source = "SDDatasetRestore";
        List<String> names = names(primarySnapshots);
        List<String[]> resources = new ArrayList<String[]>();
        if (accessPoints != null) {
            for (AccessPointSpecification specification : accessPoints.getAccessPointSpecification()) {
                SDStorageResource resource = specification.getAccessPoint();
                resources.add(new String[] { resource == null || resource.getResourceType() == null ? null
                        : resource.getResourceType().name(), resource == null ? null : resource.getResourceName() });
            }
        }
        start(source, datasetName, backupVersion, sdMessage, jobId, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Source from = w.source(dataset, w.requireBackup(dataset, backupVersion), backupId, names);
            w.restore(from, resources);
            JobResult result = new JobResult();
            result.setMessage(COMMON.createJobResultMessage(DaemonMessages.success(source,
                    String.join("; ", w.getMessages()))));
            return result;
        }, new JobResult());
    }

    @Override
    public void sdDatasetRestoreNewPath(String datasetName, Integer backupVersion, Integer backupId,
            ArrayOfRestoreNewPathParam restoreNewPathParams, Holder<SDMessage> sdMessage, Holder<String> jobId) {
        String source = "SDDatasetRestoreNewPath";
        List<RestoreNewPathParam> params = restoreNewPathParams == null ? new ArrayList<RestoreNewPathParam>()
                : new ArrayList<RestoreNewPathParam>(restoreNewPathParams.getRestoreNewPathParam());
        RestoreNewPathResult failed = new RestoreNewPathResult();
        failed.setConnectedResources(new ArrayOfStorageResourceMapping());
        start(source, datasetName, backupVersion, sdMessage, jobId, w -> {
            Dataset dataset = w.requireDataset(datasetName);
            Backup backup = w.requireBackup(dataset, backupVersion);
            List<NewPath> requests = new ArrayList<NewPath>();
            List<Mapping> all = new ArrayList<Mapping>();
            for (RestoreNewPathParam param : params) {
                List<String> names = new ArrayList<String>();
                if (param.getPrimarySnapshot() != null && param.getPrimarySnapshot().getSnapshotName() != null) {
                    names.add(param.getPrimarySnapshot().getSnapshotName());
                }
                List<Mapping> mappings = mappings(param.getStorageResourceMappings());
                all.addAll(mappings);
                requests.add(new NewPath(w.source(dataset, backup, backupId, names),
                        param.getNewStoragePath() == null ? null : param.getNewStoragePath().getStorageVolumeName(),
                        mappings));
            }
            List<String> restored = new ArrayList<String>();
            for (List<String> names : w.restoreNewPath(requests)) {
                restored.addAll(names);
            }
            RestoreNewPathResult result = new RestoreNewPathResult();
            result.setConnectedResources(mapped(all, restored));
            result.setMessage(COMMON.createJobResultMessage(DaemonMessages.success(source,
                    String.join("; ", w.getMessages()))));
            return result;
        }, failed);
    }

    /**
     * Starts a job after checking that the dataset and backup version exist: the work runs under the state lock in
     * another thread, and its result carries the outcome (on failure, the given result with the error); the job ends
     * COMPLETED on success, ABORTED on failure.
     */
    private static void start(String source, String datasetName, Integer backupVersion, Holder<SDMessage> sdMessage,
            Holder<String> jobId, Function<DatasetOperations, JobResult> work, JobResult onFailure) {
        SDMessage checked = work(source, w -> {
            w.requireBackup(w.requireDataset(datasetName), backupVersion);
            return null;
        });
        if (checked != null) {
            sdMessage.value = checked;
            return;
        }
        Job job = new Job();
        String id = JOBS.newId();
        JOBS.put(id, job);
        DaemonJobs.execute(() -> {
            job.status = JobStatus.RUNNING;
            JobResult result;
            try {
                result = DatasetOperations.run(work);
            } catch (RuntimeException e) {
                result = onFailure;
                result.setMessage(COMMON.createJobResultMessage(failure(e, source)));
            }
            job.result = result;
            job.status = DaemonMessages.isSuccess(result.getMessage().getValue()) ? JobStatus.COMPLETED
                    : JobStatus.ABORTED;
        });
        jobId.value = id;
        sdMessage.value = DaemonMessages.success(source, "job " + id + " started");
    }

    @Override
    public void sdDatasetJobStatus(String jobId, Holder<SDMessage> sdMessage, Holder<JobStatus> jobStatus) {
        String source = "SDDatasetJobStatus";
        Job job = JOBS.get(jobId);
        if (job == null) {
            sdMessage.value = DaemonMessages.error(DaemonMessages.JOB_NOT_FOUND, DaemonMessages.JOB, source,
                    "no job " + jobId);
            return;
        }
        jobStatus.value = job.status;
        sdMessage.value = DaemonMessages.success(source, "job " + jobId + " is " + jobStatus.value.value());
    }

    @Override
    public void sdDatasetJobResult(String jobId, Holder<SDMessage> sdMessage, Holder<JobResult> jobResult) {
        String source = "SDDatasetJobResult";
        Job job = JOBS.get(jobId);
        if (job == null) {
            sdMessage.value = DaemonMessages.error(DaemonMessages.JOB_NOT_FOUND, DaemonMessages.JOB, source,
                    "no job " + jobId);
            return;
        }
        JobStatus status = job.status;
        if (status != JobStatus.COMPLETED && status != JobStatus.ABORTED) {
            sdMessage.value = DaemonMessages.noOperation(source, "job " + jobId + " is " + status.value()
                    + ": no result yet");
            return;
        }
        jobResult.value = job.result;
        sdMessage.value = DaemonMessages.success(source, "result of job " + jobId);
    }
}
