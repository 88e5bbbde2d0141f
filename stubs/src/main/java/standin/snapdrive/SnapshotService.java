/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): its daemon's snapshot service
 * (SDSnapshotV11): restores from snapshots as asynchronous jobs — volume-based restore with its preview of the
 * checks, and the restore of single resources or byte ranges of files.
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBElement;
import javax.xml.ws.Holder;

import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapdrive.common.v_1.ArrayOfLunMappingInfo;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.ArrayOfSnapshotLocator;
import com.soltevo.snapdrive.common.v_1.ArrayOfstring;
import com.soltevo.snapdrive.common.v_1.JobResult;
import com.soltevo.snapdrive.common.v_1.JobStatus;
import com.soltevo.snapdrive.common.v_1.LunMappingInfo;
import com.soltevo.snapdrive.common.v_1.Range;
import com.soltevo.snapdrive.common.v_1.ResourceType;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapdrive.snapshot.v_1.ArrayOfCheckResult;
import com.soltevo.snapdrive.snapshot.v_1.CheckResult;
import com.soltevo.snapdrive.snapshot.v_1.CheckResultStatusType;
import com.soltevo.snapdrive.snapshot.v_1.InconsistentLunsCheckResult;
import com.soltevo.snapdrive.snapshot.v_1.MappedLunsCheckResult;
import com.soltevo.snapdrive.snapshot.v_1.NewLunsCheckResult;
import com.soltevo.snapdrive.snapshot.v_1.NewSnapshotCheckResult;
import com.soltevo.snapdrive.snapshot.v_1.NewSnapshotWithCloneCheckResult;
import com.soltevo.snapdrive.snapshot.v_1.RestoreJobResult;
import com.soltevo.snapdrive.snapshot.v_1.UnmappedLunsCheckResult;
import com.soltevo.snapdrive.snapshot.v_1_1.ArrayOfSnapshotRestoreParam;
import com.soltevo.snapdrive.snapshot.v_1_1.SDSnapshotV11;
import com.soltevo.snapdrive.snapshot.v_1_1.SnapshotRestoreParam;
import com.soltevo.snapdrive.snapshot.v_1_1.VolumeBasedRestore;

import standin.snapdrive.State.CloneKind;
import standin.snapdrive.State.FileSystem;
import standin.snapdrive.State.Lun;
import standin.snapdrive.State.Snapshot;
import standin.snapdrive.State.Volume;

/**
 * {@code SDSnapshotRestore} starts a job (its id is returned at once) that works through the restore parameters:
 * <ul>
 * <li>{@code PREVIEW}: computes the checks of a volume-based restore of each snapshot's volume and changes nothing;
 * </li>
 * <li>{@code FORCEEXECUTE}: computes the same checks and, unless one that cannot be overridden failed, reverts each
 * volume to its snapshot ({@link Operations#restoreVolume});</li>
 * <li>{@code NONE}: restores each storage resource from the snapshot of its volume: files (whole, or the byte ranges
 * {@code [start, end)} given), file systems, host volumes, volume groups and LUNs.</li>
 * </ul>
 * Checks (one of each per snapshot, status {@code SUCCESS} when nothing is found; all but the one about clones can be
 * overridden, and their failures are {@code WARNING}s): snapshots newer than the one restored (a volume restore
 * deletes them), newer snapshots that clones depend on ({@code FAILURE}: the restore cannot delete them), LUNs of
 * the volume that the snapshot does not hold (new LUNs), LUNs the snapshot holds that the volume lacks or that
 * changed size (inconsistent LUNs), and the other LUNs of the volume that the request does not name, mapped to this
 * host or not. LUNs are named {@code <system>:/vol/<volume>/<lun>}, snapshots by locators as in the request.
 * <p>
 * The job's result ({@code SDSnapshotJobResult}) is a {@link RestoreJobResult} with the checks; its message, also
 * answered as the operation's {@code sdMessage}, is success, or: {@value DaemonMessages#RESTORE_CHECKS_FAILED}
 * when checks failed (a preview with any failed check, or a forced restore stopped by a check that cannot be
 * overridden), 100 ({@code SDAPI_NO_HOST_ENTITY}) for a resource that SnapDrive does not manage, or the code of the
 * failed operation.
 */
final class SnapshotService implements SDSnapshotV11 {

    private static final String RESTORE = "SDSnapshotRestore";
    private static final String JOB_STATUS = "SDSnapshotJobStatus";
    private static final String JOB_RESULT = "SDSnapshotJobResult";

    private static final com.soltevo.snapdrive.common.v_1.ObjectFactory COMMON =
            new com.soltevo.snapdrive.common.v_1.ObjectFactory();
    private static final com.soltevo.snapdrive.snapshot.v_1.ObjectFactory CHECKS =
            new com.soltevo.snapdrive.snapshot.v_1.ObjectFactory();

    /** A restore job. */
    private static final class RestoreJob {
        volatile JobStatus status = JobStatus.QUEUED;
        volatile SDMessage message;
        volatile RestoreJobResult result;
    }

    /** A request that cannot be carried out, with the message that says why. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient SDMessage message;

        Failure(SDMessage message) {
            super(message.getMessage());
            this.message = message;
        }
    }

    /** The part of a restore parameter on one snapshot: the snapshot, how it was named, and the resources in it. */
    private static final class Part {
        VolumeBasedRestore mode;
        Snapshot snapshot;
        SnapshotLocator locator;
        final Map<SDStorageResource, Set<Lun>> resources = new LinkedHashMap<SDStorageResource, Set<Lun>>();
    }

    private final DaemonJobs<RestoreJob> jobs = new DaemonJobs<RestoreJob>("restore");

    @Override
    public void sdSnapshotRestore(ArrayOfSnapshotRestoreParam snapshotRestoreParams, String hostName, String clusterName,
            String description, Holder<SDMessage> sdMessage, Holder<String> jobId) {
        if (snapshotRestoreParams == null || snapshotRestoreParams.getSnapshotRestoreParam().isEmpty()) {
            sdMessage.value = DaemonMessages.error(DaemonMessages.BAD_REQUEST, DaemonMessages.REQUEST, RESTORE,
                    "no snapshot restore parameter");
            return;
        }
        List<SnapshotRestoreParam> params = new ArrayList<SnapshotRestoreParam>(snapshotRestoreParams.getSnapshotRestoreParam());
        String id = jobs.newId();
        RestoreJob job = new RestoreJob();
        jobs.put(id, job);
        DaemonJobs.execute(() -> run(job, params));
        sdMessage.value = DaemonMessages.success(RESTORE, "restore job " + id + " started");
        jobId.value = id;
    }

    @Override
    public void sdSnapshotJobStatus(String jobId, Holder<SDMessage> sdMessage, Holder<JobStatus> jobStatus) {
        RestoreJob job = jobs.get(jobId);
        if (job == null) {
            sdMessage.value = unknownJob(jobId, JOB_STATUS);
            return;
        }
        jobStatus.value = job.status;
        sdMessage.value = DaemonMessages.success(JOB_STATUS, "job " + jobId + " is " + job.status.value());
    }

    @Override
    public void sdSnapshotJobResult(String jobId, Holder<SDMessage> sdMessage, Holder<JobResult> jobResult) {
        RestoreJob job = jobs.get(jobId);
        if (job == null) {
            sdMessage.value = unknownJob(jobId, JOB_RESULT);
            return;
        }
        JobStatus status = job.status;
        if (status != JobStatus.COMPLETED && status != JobStatus.ABORTED) {
            sdMessage.value = DaemonMessages.noOperation(JOB_RESULT,
                    "job " + jobId + " is " + status.value() + ": no result yet");
            return;
        }
        sdMessage.value = job.message;
        jobResult.value = job.result;
    }

    private static SDMessage unknownJob(String jobId, String source) {
        return DaemonMessages.error(DaemonMessages.JOB_NOT_FOUND, DaemonMessages.JOB, source, "no job " + jobId);
    }

    // ------------------------------------------------------------------ the job

    private void run(RestoreJob job, List<SnapshotRestoreParam> params) {
        job.status = JobStatus.RUNNING;
        RestoreJobResult result = new RestoreJobResult();
        result.setCheckResults(new ArrayOfCheckResult());
        SDMessage message;
        JobStatus end = JobStatus.COMPLETED;
        try {
            message = Operations.withState(ops -> restore(ops, params, result.getCheckResults().getCheckResult()));
        } catch (Failure e) {
            message = e.message;
        } catch (DaemonResources.NoHostEntity e) {
            message = DaemonMessages.error(ESDAPIErrors.SDAPI_NO_HOST_ENTITY.getCode(), DaemonMessages.HOST, RESTORE,
                    e.getMessage());
        } catch (SnapDriveError e) {
            message = DaemonMessages.error(e, RESTORE);
        } catch (RuntimeException e) {
            message = DaemonMessages.internal(e, RESTORE);
            end = JobStatus.ABORTED;
        }
        result.setMessage(COMMON.createJobResultMessage(message));
        job.message = message;
        job.result = result;
        job.status = end;
    }

    private SDMessage restore(Operations ops, List<SnapshotRestoreParam> params, List<CheckResult> checks) {
        List<Part> parts = new ArrayList<Part>();
        for (SnapshotRestoreParam param : params) {
            parts.addAll(parts(ops, param));
        }
        List<String> failed = new ArrayList<String>();
        List<String> blocking = new ArrayList<String>();
        boolean preview = false;
        for (Part part : parts) {
            if (part.mode == VolumeBasedRestore.NONE) {
                continue;
            }
            preview |= part.mode == VolumeBasedRestore.PREVIEW;
            for (CheckResult check : checks(ops, part)) {
                checks.add(check);
                if (check.getStatus() != CheckResultStatusType.SUCCESS) {
                    String text = checkName(check) + " (" + part.snapshot.getAbsolutePath() + ")";
                    failed.add(text);
                    if (part.mode == VolumeBasedRestore.FORCEEXECUTE && !check.isOverridable()) {
                        blocking.add(text);
                    }
                }
            }
        }
        if (!blocking.isEmpty()) {
            return DaemonMessages.error(DaemonMessages.RESTORE_CHECKS_FAILED, DaemonMessages.STORAGE, RESTORE,
                    "volume-based restore not done: checks that cannot be overridden failed: " + String.join(", ", blocking));
        }
        List<String> done = new ArrayList<String>();
        for (Part part : parts) {
            if (part.mode == VolumeBasedRestore.FORCEEXECUTE) {
                ops.restoreVolume(part.snapshot.getSystem(), part.snapshot.getVolume(), part.snapshot.getName());
                done.add("volume " + State.volumeKey(part.snapshot.getSystem(), part.snapshot.getVolume()) + " restored from "
                        + part.snapshot.getAbsolutePath());
            } else if (part.mode == VolumeBasedRestore.NONE) {
                for (Map.Entry<SDStorageResource, Set<Lun>> entry : part.resources.entrySet()) {
                    restoreResource(ops, part.snapshot, entry.getKey(), entry.getValue());
                    done.add(DaemonResources.describe(entry.getKey()) + " restored from " + part.snapshot.getAbsolutePath());
                }
            }
        }
        if (preview && !failed.isEmpty()) {
            return DaemonMessages.error(DaemonMessages.RESTORE_CHECKS_FAILED, DaemonMessages.STORAGE, RESTORE,
                    "volume-based restore checks failed: " + String.join(", ", failed));
        }
        if (preview && done.isEmpty()) {
            return DaemonMessages.success(RESTORE, "volume-based restore checks passed");
        }
        return DaemonMessages.success(RESTORE, String.join("; ", done)
                + (failed.isEmpty() ? "" : " (overridden checks: " + String.join(", ", failed) + ")"));
    }

    private static String checkName(CheckResult check) {
        String name = check.getClass().getSimpleName();
        return name.endsWith("CheckResult") ? name.substring(0, name.length() - "CheckResult".length()) : name;
    }

    // ------------------------------------------------------------------ the request

    private List<Part> parts(Operations ops, SnapshotRestoreParam param) {
        VolumeBasedRestore mode = param.getVolumeBasedRestore() == null ? VolumeBasedRestore.NONE : param.getVolumeBasedRestore();
        if (param.getSnapshots() == null || param.getSnapshots().getSnapshotLocator().isEmpty()) {
            throw new Failure(DaemonMessages.error(DaemonMessages.BAD_REQUEST, DaemonMessages.REQUEST, RESTORE,
                    "a snapshot restore parameter names no snapshot"));
        }
        List<Part> parts = new ArrayList<Part>();
        for (SnapshotLocator locator : param.getSnapshots().getSnapshotLocator()) {
            Part part = new Part();
            part.mode = mode;
            part.snapshot = findSnapshot(ops, locator);
            part.locator = echo(locator, part.snapshot);
            parts.add(part);
        }
        List<SDStorageResource> resources = new ArrayList<SDStorageResource>();
        JAXBElement<ArrayOfSDStorageResource> element = param.getStorageResources();
        if (element != null && element.getValue() != null) {
            resources.addAll(element.getValue().getSDStorageResource());
        }
        if (resources.isEmpty() && mode == VolumeBasedRestore.NONE) {
            throw new Failure(DaemonMessages.error(DaemonMessages.BAD_REQUEST, DaemonMessages.REQUEST, RESTORE,
                    "no storage resource to restore from " + parts.get(0).snapshot.getAbsolutePath()));
        }
        for (SDStorageResource resource : resources) {
            Set<Lun> luns = DaemonResources.luns(ops, resource);
            boolean placed = false;
            for (Part part : parts) {
                Set<Lun> inVolume = new LinkedHashSet<Lun>();
                for (Lun lun : luns) {
                    if (lun.getSystem().equals(part.snapshot.getSystem()) && lun.getVolume().equals(part.snapshot.getVolume())) {
                        inVolume.add(lun);
                    }
                }
                if (!inVolume.isEmpty()) {
                    part.resources.put(resource, inVolume);
                    placed = true;
                }
            }
            if (!placed) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT, "storage resource "
                        + DaemonResources.describe(resource) + " is not in the volume of snapshot "
                        + parts.get(0).snapshot.getAbsolutePath());
            }
        }
        return parts;
    }

    private static Snapshot findSnapshot(Operations ops, SnapshotLocator locator) {
        String name = locator.getSnapshotName();
        String system = value(locator.getStorageSystemName());
        String volume = value(locator.getStorageVolumeName());
        if (name == null || name.isEmpty()) {
            throw new Failure(DaemonMessages.error(DaemonMessages.BAD_REQUEST, DaemonMessages.REQUEST, RESTORE,
                    "a snapshot locator has no snapshot name"));
        }
        if (system == null || volume == null) {
            if (State.parseSnapshotPath(name) == null) {
                throw new Failure(DaemonMessages.error(DaemonMessages.BAD_REQUEST, DaemonMessages.REQUEST, RESTORE,
                        "snapshot " + name + " is named without its storage system and volume"));
            }
            return ops.findSnapshot(name, null, null);
        }
        return ops.findSnapshot(name, storageSystem(ops.getState(), system), volume);
    }

    /**
     * @return the storage system of the state that a requested name stands for (equal, or equal ignoring case or
     *         the domain), or the name itself
     */
    static String storageSystem(State state, String requested) {
        if (state.getStorageSystems().contains(requested)) {
            return requested;
        }
        String shortName = requested.contains(".") ? requested.substring(0, requested.indexOf('.')) : requested;
        for (String system : state.getStorageSystems()) {
            String systemShort = system.contains(".") ? system.substring(0, system.indexOf('.')) : system;
            if (system.equalsIgnoreCase(requested) || systemShort.equalsIgnoreCase(shortName)) {
                return system;
            }
        }
        return requested;
    }

    private static String value(JAXBElement<String> element) {
        return element == null || element.getValue() == null || element.getValue().isEmpty() ? null : element.getValue();
    }

    /** @return a locator of the snapshot, naming its storage system and volume as the request did */
    private static SnapshotLocator echo(SnapshotLocator requested, Snapshot snapshot) {
        String system = value(requested.getStorageSystemName());
        String volume = value(requested.getStorageVolumeName());
        return locator(snapshot.getName(), system == null ? snapshot.getSystem() : system,
                volume == null ? snapshot.getVolume() : volume);
    }

    private static SnapshotLocator locator(String name, String system, String volume) {
        SnapshotLocator locator = new SnapshotLocator();
        locator.setSnapshotName(name);
        locator.setStorageSystemName(COMMON.createSnapshotLocatorStorageSystemName(system));
        locator.setStorageVolumeName(COMMON.createSnapshotLocatorStorageVolumeName(volume));
        return locator;
    }

    // ------------------------------------------------------------------ volume-based restore checks

    private List<CheckResult> checks(Operations ops, Part part) {
        State state = ops.getState();
        Snapshot snapshot = part.snapshot;
        String system = snapshot.getSystem();
        String locatorSystem = value(part.locator.getStorageSystemName());
        String locatorVolume = value(part.locator.getStorageVolumeName());
        List<CheckResult> checks = new ArrayList<CheckResult>();

        List<Snapshot> newer = ops.newerSnapshots(snapshot);
        List<Snapshot> withClones = new ArrayList<Snapshot>();
        for (Snapshot s : newer) {
            if (hasClones(state, s)) {
                withClones.add(s);
            }
        }
        NewSnapshotCheckResult newSnapshots = new NewSnapshotCheckResult();
        status(newSnapshots, newer.isEmpty(), true, part.locator);
        newSnapshots.setSnapshotLocators(CHECKS.createNewSnapshotCheckResultSnapshotLocators(
                locators(newer, locatorSystem, locatorVolume)));
        checks.add(newSnapshots);

        NewSnapshotWithCloneCheckResult clones = new NewSnapshotWithCloneCheckResult();
        status(clones, withClones.isEmpty(), false, part.locator);
        clones.setSnapshotLocators(CHECKS.createNewSnapshotWithCloneCheckResultSnapshotLocators(
                locators(withClones, locatorSystem, locatorVolume)));
        checks.add(clones);

        Set<String> requested = new LinkedHashSet<String>();
        for (Set<Lun> luns : part.resources.values()) {
            for (Lun lun : luns) {
                requested.add(lun.getAbsolutePath());
            }
        }
        Map<String, Long> held = snapshot.getLuns();
        ArrayOfstring newLuns = new ArrayOfstring();
        ArrayOfstring unmapped = new ArrayOfstring();
        ArrayOfLunMappingInfo mapped = new ArrayOfLunMappingInfo();
        for (Lun lun : state.getLuns(system, snapshot.getVolume())) {
            if (!held.containsKey(lun.getPath())) {
                newLuns.getString().add(lun.getAbsolutePath());
            } else if (!requested.contains(lun.getAbsolutePath())) {
                if (lun.getDevice() != null) {
                    LunMappingInfo info = new LunMappingInfo();
                    info.setLunName(lun.getAbsolutePath());
                    mapped.getLunMappingInfo().add(info);
                } else {
                    unmapped.getString().add(lun.getAbsolutePath());
                }
            }
        }
        ArrayOfstring inconsistent = new ArrayOfstring();
        for (Map.Entry<String, Long> entry : held.entrySet()) {
            Lun lun = state.getLun(system, snapshot.getVolume(), entry.getKey());
            if (lun == null || lun.getSize() != entry.getValue()) {
                inconsistent.getString().add(State.lunKey(system, snapshot.getVolume(), entry.getKey()));
            }
        }

        NewLunsCheckResult newLunsCheck = new NewLunsCheckResult();
        status(newLunsCheck, newLuns.getString().isEmpty(), true, part.locator);
        newLunsCheck.setStrings(CHECKS.createNewLunsCheckResultStrings(newLuns));
        checks.add(newLunsCheck);

        InconsistentLunsCheckResult inconsistentCheck = new InconsistentLunsCheckResult();
        status(inconsistentCheck, inconsistent.getString().isEmpty(), true, part.locator);
        inconsistentCheck.setStrings(CHECKS.createInconsistentLunsCheckResultStrings(inconsistent));
        checks.add(inconsistentCheck);

        MappedLunsCheckResult mappedCheck = new MappedLunsCheckResult();
        status(mappedCheck, mapped.getLunMappingInfo().isEmpty(), true, part.locator);
        mappedCheck.setMappedLuns(CHECKS.createMappedLunsCheckResultMappedLuns(mapped));
        checks.add(mappedCheck);

        UnmappedLunsCheckResult unmappedCheck = new UnmappedLunsCheckResult();
        status(unmappedCheck, unmapped.getString().isEmpty(), true, part.locator);
        unmappedCheck.setStrings(CHECKS.createUnmappedLunsCheckResultStrings(unmapped));
        checks.add(unmappedCheck);
        return checks;
    }

    private static void status(CheckResult check, boolean passed, boolean overridable, SnapshotLocator locator) {
        check.setStatus(passed ? CheckResultStatusType.SUCCESS
                : overridable ? CheckResultStatusType.WARNING : CheckResultStatusType.FAILURE);
        check.setOverridable(overridable);
        check.setSpecifiedSnapshot(locator);
    }

    private static ArrayOfSnapshotLocator locators(List<Snapshot> snapshots, String system, String volume) {
        ArrayOfSnapshotLocator result = new ArrayOfSnapshotLocator();
        for (Snapshot s : snapshots) {
            result.getSnapshotLocator().add(locator(s.getName(), system, volume));
        }
        return result;
    }

    /** @return whether a LUN clone or a volume clone depends on the snapshot */
    static boolean hasClones(State state, Snapshot snapshot) {
        for (Lun lun : state.getLuns()) {
            if (lun.getCloneKind() == CloneKind.LUN_CLONE && snapshot.getAbsolutePath().equals(lun.getBackingSnapshot())) {
                return true;
            }
        }
        for (Volume volume : state.getVolumes()) {
            if (volume.getCloneKind() == CloneKind.FLEX_CLONE && volume.getSystem().equals(snapshot.getSystem())
                    && snapshot.getVolume().equals(volume.getParentVolume())
                    && snapshot.getName().equals(volume.getParentSnapshot())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ single resources

    private void restoreResource(Operations ops, Snapshot snapshot, SDStorageResource resource, Set<Lun> luns) {
        List<Range> ranges = resource.getRanges() == null ? List.of() : resource.getRanges().getRange();
        ResourceType type = resource.getResourceType();
        if (!ranges.isEmpty() && type != ResourceType.SD_FILE) {
            throw new Failure(DaemonMessages.error(DaemonMessages.NOT_SUPPORTED, DaemonMessages.REQUEST, RESTORE,
                    "byte ranges of " + DaemonResources.describe(resource)
                            + " cannot be restored: the stand-in restores ranges of files only"));
        }
        switch (type) {
            case SD_FILE:
                if (ranges.isEmpty()) {
                    ops.restoreFiles(List.of(resource.getResourceName()), snapshot.getAbsolutePath());
                } else {
                    restoreRanges(ops, resource.getResourceName(), snapshot, ranges);
                }
                break;
            case SD_STORAGE_LUN_PATH:
            case SD_BASE_DEVICE:
                for (Lun lun : luns) {
                    ops.restoreLun(lun, snapshot);
                }
                break;
            default:
                for (FileSystem fs : DaemonResources.fileSystems(ops, resource)) {
                    if (fs.getSystem().equals(snapshot.getSystem()) && fs.getVolume().equals(snapshot.getVolume())) {
                        ops.restoreFileSystem(fs, snapshot);
                    }
                }
                break;
        }
    }

    /**
     * Copies byte ranges {@code [start, end)} of a file from the snapshot into the file (at the same offsets; a range
     * past the end of the snapshot's file is copied as far as that file goes).
     */
    private void restoreRanges(Operations ops, String path, Snapshot snapshot, List<Range> ranges) {
        String normalized = State.normalizeMountpoint(path);
        FileSystem fs = ops.findFileSystemHolding(normalized);
        ops.checkRestore(fs, snapshot);
        String relative = normalized.equals(fs.getMountpoint()) ? ""
                : normalized.substring(fs.getMountpoint().equals("/") ? 1 : fs.getMountpoint().length() + 1);
        File source = new File(new File(State.snapshotDir(snapshot), State.unitKey(fs.getLun(), fs.getLv())), relative);
        if (relative.isEmpty() || !source.isFile()) {
            throw SnapDriveError.notFound(SnapDriveError.NOT_IN_SNAPSHOT,
                    "file " + path + " is not a file in snapshot " + snapshot.getAbsolutePath());
        }
        File target = new File(normalized);
        if (target.isDirectory()) {
            throw SnapDriveError.usage("byte ranges of directory " + path + " cannot be restored");
        }
        byte[] buffer = new byte[1 << 20];
        try (RandomAccessFile in = new RandomAccessFile(source, "r"); RandomAccessFile out = new RandomAccessFile(target, "rw")) {
            for (Range range : ranges) {
                long start = number(range.getStart(), path);
                long end = Math.min(number(range.getEnd(), path), in.length());
                for (long offset = start; offset < end;) {
                    int length = (int) Math.min(buffer.length, end - offset);
                    in.seek(offset);
                    in.readFully(buffer, 0, length);
                    out.seek(offset);
                    out.write(buffer, 0, length);
                    offset += length;
                }
            }
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.HOST_FAILURE, SnapDriveError.EXIT_FAILURE,
                    "cannot restore byte ranges of " + path + ": " + e.getMessage(), e);
        }
        ops.getMessages().add("snap restore: " + ranges.size() + " byte ranges of " + path + " restored");
    }

    private static long number(BigInteger value, String path) {
        if (value == null || value.signum() < 0 || value.bitLength() > 62) {
            throw SnapDriveError.usage("bad byte range " + value + " for " + path);
        }
        return value.longValue();
    }
}
