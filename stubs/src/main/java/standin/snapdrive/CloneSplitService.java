/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): its daemon's clone-split service
 * (SDCloneSplitV10): estimates the space a split needs and splits volume clones and LUN clones from the snapshots
 * they depend on, as asynchronous jobs that can be watched and stopped.
 */
package standin.snapdrive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.xml.ws.Holder;

import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitEstimateResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitJobResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStartResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStatusResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStopResult;
import com.soltevo.snapdrive.clonesplit.v_1.SDCloneSplitV10;
import com.soltevo.snapdrive.clonesplit.v_1.SplitEstimateResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitJobResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitMode;
import com.soltevo.snapdrive.clonesplit.v_1.SplitStartResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitStatusResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitStopResult;
import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;

import standin.snapdrive.State.CloneKind;
import standin.snapdrive.State.Lun;
import standin.snapdrive.State.Snapshot;
import standin.snapdrive.State.Unit;
import standin.snapdrive.State.Volume;

/**
 * Clone splits. A storage resource (file system, host volume, volume group, LUN path or device) stands for the
 * clones under it: the volume clone its LUNs lie in, or a LUN clone.
 * <ul>
 * <li>Estimate: per resource, the bytes of the clone's content still shared with its snapshot (files that the
 * snapshot holds at the same path with the same size and modification time), the bytes the clone owns (the rest),
 * the bytes a split needs (the shared ones) and the free space of the storage system: the configured capacity
 * ({@value #CAPACITY_KEY} in the stand-in's configuration, in bytes, default {@value #DEFAULT_CAPACITY}) less the
 * content of its LUNs and snapshots. A resource whose split does not fit answers
 * {@value DaemonMessages#NOT_ENOUGH_SPACE}.</li>
 * <li>Start: a job that reads the shared bytes of each clone in chunks, taking at least {@value #MIN_MILLIS} ms per
 * clone and longer for more than {@value #BYTES_PER_SECOND} bytes a second, then splits the clone in the state
 * ({@link Operations#splitVolumeClone}, or the LUN clone's link to its snapshot removed): the clone keeps its
 * content and its snapshot can be deleted.</li>
 * <li>Status: the percentage done (100 when every clone is split); a job that was stopped or failed answers
 * {@code SDAPI_NO_OPERATION}.</li>
 * <li>Stop: a clone still being read stops ({@code SDAPI_SUCCESS}) and stays a clone; one being split in the state
 * answers {@code SDAPI_CLONE_SPLIT_STOP_FAILED} (and the overall status false); one that ended answers
 * {@code SDAPI_CLONE_SPLIT_ALREADY_STOPPED}.</li>
 * </ul>
 * The file spec lists of status, result and stop, and the snapshot arguments of the estimate, are not used.
 */
final class CloneSplitService implements SDCloneSplitV10 {

    static final String CAPACITY_KEY = "standin-storage-capacity";
    static final long DEFAULT_CAPACITY = 100L << 30;
    static final long BYTES_PER_SECOND = 16L << 20;
    static final long MIN_MILLIS = 3000;

    private static final int CHUNK = 1 << 20;
    private static final String ESTIMATE = "SDCloneSplitEstimate";
    private static final String START = "SDCloneSplitStart";
    private static final String STATUS = "SDCloneSplitStatus";
    private static final String RESULT = "SDCloneSplitResult";
    private static final String STOP = "SDCloneSplitStop";

    private enum Phase {
        QUEUED, COPYING, COMMITTING, DONE, STOPPED, FAILED
    }

    /** A clone to split: a volume clone, or a LUN clone. */
    private static final class Clone {
        final String key;
        final boolean volume;
        final String system;
        /** The volume's name, or the LUN's path {@code <system>:/vol/<volume>/<lun>}. */
        final String name;
        /** The snapshot it depends on ({@code <system>:/vol/<volume>:<snapshot>}), or null. */
        String snapshot;
        long owned;
        long shared;
        /** The snapshot's copies of the files the clone shares with it (what a split reads). */
        final List<File> sharedFiles = new ArrayList<File>();

        volatile Phase phase = Phase.QUEUED;
        volatile boolean stopRequested;
        volatile long done;
        volatile long startNanos;
        volatile long plannedMillis;
        volatile int frozenPercent;
        volatile String outcome;

        Clone(boolean volume, String system, String name) {
            this.key = (volume ? "volume clone " + State.volumeKey(system, name) : "LUN clone " + name);
            this.volume = volume;
            this.system = system;
            this.name = name;
        }

        boolean ended() {
            return phase == Phase.DONE || phase == Phase.STOPPED || phase == Phase.FAILED;
        }

        int percent() {
            switch (phase) {
                case DONE:
                    return 100;
                case STOPPED:
                case FAILED:
                    return frozenPercent;
                case COPYING:
                case COMMITTING: {
                    if (stopRequested) {
                        return frozenPercent;
                    }
                    double time = plannedMillis <= 0 ? 1 : (System.nanoTime() - startNanos) / 1e6 / plannedMillis;
                    double bytes = shared <= 0 ? 1 : (double) done / shared;
                    return (int) Math.max(0, Math.min(99, Math.floor(100 * Math.min(time, bytes))));
                }
                default:
                    return 0;
            }
        }
    }

    /** A resource of a split job and the clones it stands for. */
    private static final class Entry {
        final SDStorageResource resource;
        final List<Clone> clones;

        Entry(SDStorageResource resource, List<Clone> clones) {
            this.resource = resource;
            this.clones = clones;
        }
    }

    private static final class SplitJob {
        final String id;
        final List<Entry> entries = new ArrayList<Entry>();
        final Map<String, Clone> clones = new LinkedHashMap<String, Clone>();

        SplitJob(String id) {
            this.id = id;
        }

        boolean ended() {
            for (Clone clone : clones.values()) {
                if (!clone.ended()) {
                    return false;
                }
            }
            return true;
        }
    }

    /** A resource that is not a clone. */
    private static final class NotAClone extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NotAClone(String message) {
            super(message);
        }
    }

    private final DaemonJobs<SplitJob> jobs = new DaemonJobs<SplitJob>("split");
    /** The clones being split, by key. */
    private final Map<String, SplitJob> splitting = new HashMap<String, SplitJob>();

    // ------------------------------------------------------------------ estimate

    @Override
    public void sdCloneSplitEstimate(ArrayOfSDStorageResource fileSpecList, String snapshotName,
            Boolean cloneSplitUsingSnapshot, long verbose, Holder<SDMessage> sdMessage,
            Holder<ArrayOfSplitEstimateResult> splitEstimateResults, Holder<SplitEstimateResult> consolidatedSplitEstimateResult,
            Holder<Boolean> canPerformCloneSplit) {
        ArrayOfSplitEstimateResult results = new ArrayOfSplitEstimateResult();
        splitEstimateResults.value = results;
        SplitEstimateResult consolidated = new SplitEstimateResult();
        consolidatedSplitEstimateResult.value = consolidated;
        canPerformCloneSplit.value = Boolean.FALSE;
        List<SDStorageResource> resources = resources(fileSpecList);
        if (resources.isEmpty()) {
            zero(consolidated);
            consolidated.setMessage(DaemonMessages.noOperation(ESTIMATE, "no storage resource to estimate"));
            sdMessage.value = DaemonMessages.noOperation(ESTIMATE, "no storage resource to estimate");
            return;
        }
        boolean all = readState(ops -> {
            Map<String, Clone> measured = new LinkedHashMap<String, Clone>();
            Map<String, Long> available = new LinkedHashMap<String, Long>();
            Map<String, Long> required = new LinkedHashMap<String, Long>();
            boolean ok = true;
            for (SDStorageResource resource : resources) {
                SplitEstimateResult result = new SplitEstimateResult();
                result.setStorageResource(resource);
                results.getSplitEstimateResult().add(result);
                try {
                    List<Clone> clones = clones(ops, resource, measured);
                    long owned = 0;
                    long shared = 0;
                    Set<String> systems = new LinkedHashSet<String>();
                    for (Clone clone : clones) {
                        owned += clone.owned;
                        shared += clone.shared;
                        systems.add(clone.system);
                    }
                    long free = 0;
                    for (String system : systems) {
                        free += available.computeIfAbsent(system, s -> available(ops, s));
                    }
                    result.setOwnedSpace(owned);
                    result.setSharedSpace(shared);
                    result.setRequiredSpace(shared);
                    result.setAvailableSpace(free);
                    if (shared > free) {
                        ok = false;
                        result.setMessage(DaemonMessages.error(DaemonMessages.NOT_ENOUGH_SPACE, DaemonMessages.STORAGE, ESTIMATE,
                                "splitting " + names(clones) + " needs " + shared + " bytes, " + free + " are free"));
                    } else {
                        result.setMessage(DaemonMessages.success(ESTIMATE, "splitting " + names(clones) + " needs " + shared
                                + " bytes (" + owned + " owned, " + shared + " shared), " + free + " are free"));
                    }
                } catch (RuntimeException e) {
                    ok = false;
                    zero(result);
                    result.setMessage(failure(e, ESTIMATE));
                }
            }
            long owned = 0;
            long shared = 0;
            for (Clone clone : measured.values()) {
                owned += clone.owned;
                shared += clone.shared;
                required.merge(clone.system, clone.shared, Long::sum);
            }
            for (Map.Entry<String, Long> entry : required.entrySet()) {
                ok &= entry.getValue() <= available.computeIfAbsent(entry.getKey(), s -> available(ops, s));
            }
            long free = 0;
            for (long value : available.values()) {
                free += value;
            }
            consolidated.setOwnedSpace(owned);
            consolidated.setSharedSpace(shared);
            consolidated.setRequiredSpace(shared);
            consolidated.setAvailableSpace(free);
            if (ok) {
                consolidated.setMessage(DaemonMessages.success(ESTIMATE, "the split of " + measured.size() + " clones fits"));
            } else {
                SDMessage first = null;
                for (SplitEstimateResult result : results.getSplitEstimateResult()) {
                    if (first == null && !DaemonMessages.isSuccess(result.getMessage())) {
                        first = result.getMessage();
                    }
                }
                consolidated.setMessage(DaemonMessages.error(first == null ? DaemonMessages.NOT_ENOUGH_SPACE : first.getSDError(),
                        first == null ? DaemonMessages.STORAGE : first.getCategory(), ESTIMATE,
                        first == null ? "the clones together need more space than is free"
                                : "not every resource can be split: " + first.getMessage()));
            }
            return ok;
        });
        canPerformCloneSplit.value = all;
        sdMessage.value = DaemonMessages.success(ESTIMATE, "estimated " + resources.size() + " storage resources");
    }

    private static void zero(SplitEstimateResult result) {
        result.setOwnedSpace(0L);
        result.setSharedSpace(0L);
        result.setRequiredSpace(0L);
        result.setAvailableSpace(0L);
    }

    // ------------------------------------------------------------------ start

    @Override
    public void sdCloneSplitStart(ArrayOfSDStorageResource fileSpecList, SplitMode splitMode, boolean foreground,
            boolean suppressMessage, Holder<ArrayOfSplitStartResult> splitStartResults, Holder<String> jobId) {
        ArrayOfSplitStartResult results = new ArrayOfSplitStartResult();
        splitStartResults.value = results;
        List<SDStorageResource> resources = resources(fileSpecList);
        SplitJob job = new SplitJob(jobs.newId());
        synchronized (splitting) {
            readState(ops -> {
                Map<String, Clone> measured = new LinkedHashMap<String, Clone>();
                Map<String, Long> available = new HashMap<String, Long>();
                for (SDStorageResource resource : resources) {
                    SplitStartResult result = new SplitStartResult();
                    result.setStorageResource(resource);
                    results.getSplitStartResult().add(result);
                    try {
                        List<Clone> clones = clones(ops, resource, measured);
                        Map<String, Long> needed = new HashMap<String, Long>();
                        for (Clone clone : clones) {
                            SplitJob running = splitting.get(clone.key);
                            if (running != null && running != job) {
                                throw new SnapDriveError(SnapDriveError.BUSY, SnapDriveError.EXIT_EXISTS,
                                        clone.key + " is being split by job " + running.id);
                            }
                            if (!job.clones.containsKey(clone.key)) {
                                needed.merge(clone.system, clone.shared, Long::sum);
                            }
                        }
                        for (Map.Entry<String, Long> need : needed.entrySet()) {
                            long free = available.computeIfAbsent(need.getKey(), s -> available(ops, s));
                            if (need.getValue() > free) {
                                result.setMessage(DaemonMessages.error(DaemonMessages.NOT_ENOUGH_SPACE, DaemonMessages.STORAGE,
                                        START, "splitting " + names(clones) + " needs " + need.getValue() + " bytes on "
                                                + need.getKey() + ", " + free + " are free"));
                                break;
                            }
                        }
                        if (result.getMessage() != null) {
                            continue;
                        }
                        for (Map.Entry<String, Long> need : needed.entrySet()) {
                            available.merge(need.getKey(), -need.getValue(), Long::sum);
                        }
                        for (Clone clone : clones) {
                            job.clones.putIfAbsent(clone.key, clone);
                            splitting.put(clone.key, job);
                        }
                        job.entries.add(new Entry(resource, clones));
                        result.setMessage(DaemonMessages.success(START,
                                "split of " + names(clones) + " started as job " + job.id));
                    } catch (RuntimeException e) {
                        SDMessage message = failure(e, START);
                        if (e instanceof SnapDriveError && SnapDriveError.BUSY.equals(((SnapDriveError) e).getCode())) {
                            message = DaemonMessages.error(DaemonMessages.SPLIT_IN_PROGRESS, DaemonMessages.STORAGE, START,
                                    e.getMessage());
                        }
                        result.setMessage(message);
                    }
                }
                return null;
            });
        }
        if (job.clones.isEmpty()) {
            jobId.value = null;
            return;
        }
        jobs.put(job.id, job);
        DaemonJobs.execute(() -> run(job));
        if (splitMode == SplitMode.SYNC || foreground) {
            while (!job.ended()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        jobId.value = job.id;
    }

    // ------------------------------------------------------------------ status, result, stop

    @Override
    public void sdCloneSplitStatus(ArrayOfSDStorageResource fileSpecList, String jobId, Holder<SDMessage> sdMessage,
            Holder<ArrayOfSplitStatusResult> splitStatusResults, Holder<Integer> status) {
        SplitJob job = jobs.get(jobId);
        if (job == null) {
            sdMessage.value = unknownJob(jobId, STATUS);
            return;
        }
        ArrayOfSplitStatusResult results = new ArrayOfSplitStatusResult();
        for (Entry entry : job.entries) {
            SplitStatusResult result = new SplitStatusResult();
            result.setStorageResource(entry.resource);
            result.setPercentComplete(percent(entry.clones));
            result.setMessage(state(entry.clones, STATUS));
            results.getSplitStatusResult().add(result);
        }
        splitStatusResults.value = results;
        int percent = percent(job.clones.values());
        status.value = percent;
        if (job.ended() && percent < 100) {
            sdMessage.value = DaemonMessages.noOperation(STATUS, "clone split job " + job.id + " ended at " + percent
                    + "%: " + outcomes(job.clones.values()));
        } else {
            sdMessage.value = DaemonMessages.success(STATUS, "clone split job " + job.id + " is " + percent + "% done");
        }
    }

    @Override
    public void sdCloneSplitResult(ArrayOfSDStorageResource fileSpecList, String jobId, Holder<SDMessage> sdMessage,
            Holder<ArrayOfSplitJobResult> splitJobResults, Holder<Boolean> overallResult) {
        SplitJob job = jobs.get(jobId);
        if (job == null) {
            sdMessage.value = unknownJob(jobId, RESULT);
            return;
        }
        ArrayOfSplitJobResult results = new ArrayOfSplitJobResult();
        boolean all = true;
        for (Entry entry : job.entries) {
            SplitJobResult result = new SplitJobResult();
            result.setStorageResource(entry.resource);
            result.setMessage(state(entry.clones, RESULT));
            results.getSplitJobResult().add(result);
            for (Clone clone : entry.clones) {
                all &= clone.phase == Phase.DONE;
            }
        }
        splitJobResults.value = results;
        overallResult.value = all;
        if (!job.ended()) {
            sdMessage.value = DaemonMessages.noOperation(RESULT, "clone split job " + job.id + " is still running ("
                    + percent(job.clones.values()) + "%)");
        } else {
            sdMessage.value = DaemonMessages.success(RESULT,
                    "clone split job " + job.id + " ended: " + outcomes(job.clones.values()));
        }
    }

    @Override
    public void sdCloneSplitStop(ArrayOfSDStorageResource fileSpecList, String jobId, Holder<SDMessage> sdMessage,
            Holder<ArrayOfSplitStopResult> splitStopResults, Holder<Boolean> overallStopStatus) {
        SplitJob job = jobs.get(jobId);
        if (job == null) {
            sdMessage.value = unknownJob(jobId, STOP);
            return;
        }
        ArrayOfSplitStopResult results = new ArrayOfSplitStopResult();
        boolean overall = true;
        synchronized (job) {
            Map<String, SDMessage> answers = new HashMap<String, SDMessage>();
            for (Clone clone : job.clones.values()) {
                SDMessage answer;
                if (clone.phase == Phase.QUEUED || clone.phase == Phase.COPYING) {
                    if (!clone.stopRequested) {
                        clone.frozenPercent = clone.percent();
                        clone.stopRequested = true;
                    }
                    answer = DaemonMessages.success(STOP, "split of " + clone.key + " stopped at " + clone.frozenPercent + "%");
                } else if (clone.phase == Phase.COMMITTING) {
                    overall = false;
                    answer = DaemonMessages.error(ESDAPIErrors.SDAPI_CLONE_SPLIT_STOP_FAILED.getCode(), DaemonMessages.STORAGE,
                            STOP, "split of " + clone.key + " is completing and cannot be stopped");
                } else {
                    answer = DaemonMessages.error(ESDAPIErrors.SDAPI_CLONE_SPLIT_ALREADY_STOPPED.getCode(), DaemonMessages.INFO,
                            STOP, "split of " + clone.key + " has ended: " + clone.outcome);
                }
                answers.put(clone.key, answer);
            }
            for (Entry entry : job.entries) {
                SplitStopResult result = new SplitStopResult();
                result.setStorageResource(entry.resource);
                result.setMessage(combine(entry.clones, answers));
                results.getSplitStopResult().add(result);
            }
        }
        splitStopResults.value = results;
        overallStopStatus.value = overall;
        sdMessage.value = DaemonMessages.success(STOP, overall ? "clone split job " + job.id + " is stopped"
                : "clone split job " + job.id + " could not be stopped entirely");
    }

    /** @return the answer of the worst clone: stop failed, then stopped now, then ended already */
    private static SDMessage combine(List<Clone> clones, Map<String, SDMessage> answers) {
        SDMessage best = null;
        for (Clone clone : clones) {
            SDMessage answer = answers.get(clone.key);
            if (best == null || rank(answer) > rank(best)) {
                best = answer;
            }
        }
        return best;
    }

    private static int rank(SDMessage message) {
        int code = message.getSDError();
        return code == ESDAPIErrors.SDAPI_CLONE_SPLIT_STOP_FAILED.getCode() ? 2 : code == 0 ? 1 : 0;
    }

    private static SDMessage unknownJob(String jobId, String source) {
        return DaemonMessages.error(DaemonMessages.JOB_NOT_FOUND, DaemonMessages.JOB, source, "no clone split job " + jobId);
    }

    private static int percent(Iterable<Clone> clones) {
        double weighted = 0;
        double weights = 0;
        boolean allDone = true;
        for (Clone clone : clones) {
            double weight = clone.shared + 1;
            weighted += weight * clone.percent();
            weights += weight;
            allDone &= clone.phase == Phase.DONE;
        }
        if (allDone) {
            return 100;
        }
        return (int) Math.min(99, Math.floor(weights == 0 ? 0 : weighted / weights));
    }

    /** @return a message on the state of a resource's clones */
    private static SDMessage state(List<Clone> clones, String source) {
        for (Clone clone : clones) {
            if (clone.phase == Phase.FAILED) {
                return DaemonMessages.error(DaemonMessages.SPLIT_FAILED, DaemonMessages.STORAGE, source,
                        "split of " + clone.key + " failed: " + clone.outcome);
            }
        }
        for (Clone clone : clones) {
            if (clone.phase == Phase.STOPPED) {
                return DaemonMessages.error(ESDAPIErrors.SDAPI_CLONE_SPLIT_ALREADY_STOPPED.getCode(), DaemonMessages.INFO,
                        source, "split of " + clone.key + " was stopped at " + clone.frozenPercent + "%");
            }
        }
        for (Clone clone : clones) {
            if (clone.phase != Phase.DONE) {
                return DaemonMessages.success(source, "split of " + names(clones) + " is " + percent(clones) + "% done");
            }
        }
        return DaemonMessages.success(source, outcomes(clones));
    }

    private static String outcomes(Iterable<Clone> clones) {
        List<String> texts = new ArrayList<String>();
        for (Clone clone : clones) {
            texts.add(clone.key + ": " + (clone.outcome == null ? clone.phase.name().toLowerCase() : clone.outcome));
        }
        return String.join("; ", texts);
    }

    private static String names(List<Clone> clones) {
        List<String> names = new ArrayList<String>();
        for (Clone clone : clones) {
            names.add(clone.key);
        }
        return String.join(", ", names);
    }

    // ------------------------------------------------------------------ the split job

    private void run(SplitJob job) {
        for (Clone clone : job.clones.values()) {
            try {
                synchronized (job) {
                    if (clone.stopRequested) {
                        end(job, clone, Phase.STOPPED, "stopped before it began");
                        continue;
                    }
                    clone.plannedMillis = Math.max(MIN_MILLIS, clone.shared * 1000 / BYTES_PER_SECOND);
                    clone.startNanos = System.nanoTime();
                    clone.phase = Phase.COPYING;
                }
                read(clone);
                synchronized (job) {
                    if (clone.stopRequested) {
                        end(job, clone, Phase.STOPPED, "stopped at " + clone.percent() + "%");
                        continue;
                    }
                    clone.phase = Phase.COMMITTING;
                }
                String outcome = Operations.withState(ops -> commit(ops, clone));
                end(job, clone, Phase.DONE, outcome);
            } catch (InterruptedException e) {
                end(job, clone, Phase.STOPPED, "interrupted at " + clone.percent() + "%");
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                end(job, clone, Phase.FAILED, e.getMessage());
            }
        }
    }

    private void end(SplitJob job, Clone clone, Phase phase, String outcome) {
        synchronized (job) {
            if (!clone.stopRequested) {
                clone.frozenPercent = clone.percent();
            }
            clone.outcome = outcome;
            clone.phase = phase;
        }
        synchronized (splitting) {
            splitting.remove(clone.key, job);
        }
    }

    /**
     * Reads the bytes the clone shares with its snapshot (from the snapshot, so that the clone's file system is not
     * kept busy) in chunks, at most {@link #BYTES_PER_SECOND}, and waits out the clone's planned time; returns early
     * when a stop is requested.
     */
    private static void read(Clone clone) throws InterruptedException {
        byte[] buffer = new byte[CHUNK];
        for (File file : clone.sharedFiles) {
            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (clone.stopRequested) {
                        return;
                    }
                    clone.done = Math.min(clone.shared, clone.done + n);
                    long due = clone.shared <= 0 ? 0 : clone.plannedMillis * clone.done / clone.shared;
                    sleepUntil(clone, due);
                }
            } catch (IOException e) {
                // the file went away or changed since the clone was measured: nothing left to read of it
            }
        }
        clone.done = clone.shared;
        sleepUntil(clone, clone.plannedMillis);
    }

    private static void sleepUntil(Clone clone, long dueMillis) throws InterruptedException {
        while (!clone.stopRequested) {
            long left = dueMillis - (System.nanoTime() - clone.startNanos) / 1_000_000;
            if (left <= 0) {
                return;
            }
            Thread.sleep(Math.min(left, 50));
        }
    }

    private static String commit(Operations ops, Clone clone) {
        State state = ops.getState();
        if (clone.volume) {
            Volume volume = state.getVolume(clone.system, clone.name);
            if (volume == null) {
                throw SnapDriveError.notFound(SnapDriveError.NOT_MANAGED, clone.key + " no longer exists");
            }
            if (volume.getCloneKind() != CloneKind.FLEX_CLONE) {
                return "split already";
            }
            String parent = State.snapshotKey(clone.system, volume.getParentVolume(), volume.getParentSnapshot());
            if (!parent.equals(clone.snapshot)) {
                throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                        clone.key + " now depends on " + parent + ", not on " + clone.snapshot);
            }
            ops.splitVolumeClone(clone.system, clone.name);
        } else {
            Lun lun = state.getLun(clone.name);
            if (lun == null) {
                throw SnapDriveError.notFound(SnapDriveError.LUN_NOT_FOUND, clone.key + " no longer exists");
            }
            if (lun.getCloneKind() != CloneKind.LUN_CLONE) {
                return "split already";
            }
            lun.cloneKind = CloneKind.NONE;
            lun.backingSnapshot = null;
            ops.getMessages().add("split: LUN clone " + lun.getAbsolutePath() + " split");
        }
        return "split from " + clone.snapshot;
    }

    // ------------------------------------------------------------------ clones and their space

    private static List<SDStorageResource> resources(ArrayOfSDStorageResource list) {
        return list == null ? List.of() : new ArrayList<SDStorageResource>(list.getSDStorageResource());
    }

    private static SDMessage failure(RuntimeException e, String source) {
        if (e instanceof DaemonResources.NoHostEntity) {
            return DaemonMessages.error(ESDAPIErrors.SDAPI_NO_HOST_ENTITY.getCode(), DaemonMessages.HOST, source, e.getMessage());
        }
        if (e instanceof NotAClone) {
            return DaemonMessages.error(DaemonMessages.NOT_A_CLONE, DaemonMessages.STORAGE, source, e.getMessage());
        }
        return DaemonMessages.internal(e, source);
    }

    private static <T> T readState(java.util.function.Function<Operations, T> work) {
        try (StateLock lock = StateLock.acquire()) {
            return work.apply(new Operations(State.load()));
        }
    }

    /**
     * @return the clones a resource stands for, measured (each clone measured once per request)
     * @throws NotAClone when one of its LUNs is neither a LUN clone nor in a volume clone
     */
    private static List<Clone> clones(Operations ops, SDStorageResource resource, Map<String, Clone> measured) {
        State state = ops.getState();
        Map<String, Clone> result = new LinkedHashMap<String, Clone>();
        for (Lun lun : DaemonResources.luns(ops, resource)) {
            Volume volume = state.getVolume(lun.getSystem(), lun.getVolume());
            Clone clone;
            if (lun.getCloneKind() == CloneKind.LUN_CLONE) {
                clone = new Clone(false, lun.getSystem(), lun.getAbsolutePath());
                clone.snapshot = lun.getBackingSnapshot();
            } else if (volume != null && volume.getCloneKind() == CloneKind.FLEX_CLONE) {
                clone = new Clone(true, volume.getSystem(), volume.getName());
                clone.snapshot = State.snapshotKey(volume.getSystem(), volume.getParentVolume(), volume.getParentSnapshot());
            } else {
                throw new NotAClone("storage resource " + DaemonResources.describe(resource) + " is not a clone (LUN "
                        + lun.getAbsolutePath() + " is neither a LUN clone nor in a volume clone)");
            }
            Clone known = measured.get(clone.key);
            if (known == null) {
                measure(ops, clone);
                measured.put(clone.key, clone);
                known = clone;
            }
            result.putIfAbsent(known.key, known);
        }
        return new ArrayList<Clone>(result.values());
    }

    /** Counts the bytes of the clone's content that it shares with its snapshot and the bytes it owns. */
    private static void measure(Operations ops, Clone clone) {
        State state = ops.getState();
        List<Lun> luns = new ArrayList<Lun>();
        if (clone.volume) {
            luns.addAll(state.getLuns(clone.system, clone.name));
        } else {
            luns.add(state.getLun(clone.name));
        }
        String[] parts = clone.snapshot == null ? null : State.parseSnapshotPath(clone.snapshot);
        Snapshot parent = parts == null ? null : state.getSnapshot(parts[0], parts[1], parts[2]);
        Set<String> mounts = HostFs.mountPoints();
        for (Lun lun : luns) {
            String source = parent == null ? null : sourceLun(lun, parent);
            for (Unit unit : ops.unitsOf(lun)) {
                File dir = ops.contentDir(lun, unit.getLv());
                File snapshotDir = source == null ? null
                        : new File(State.snapshotDir(parent), State.unitKey(source, unit.getLv()));
                count(clone, dir, snapshotDir, mounts);
            }
        }
    }

    /** @return the LUN of the snapshot a clone's LUN was made from: same path, or the path without a {@code _<n>} suffix */
    private static String sourceLun(Lun lun, Snapshot parent) {
        Map<String, Long> held = parent.getLuns();
        if (held.containsKey(lun.getPath())) {
            return lun.getPath();
        }
        String base = lun.getPath().replaceFirst("_[0-9]+$", "");
        if (held.containsKey(base)) {
            return base;
        }
        return held.size() == 1 ? held.keySet().iterator().next() : null;
    }

    private static void count(Clone clone, File dir, File snapshotDir, Set<String> mounts) {
        if (!dir.isDirectory()) {
            return;
        }
        Path root = dir.toPath();
        try {
            eachRegularFile(root, mounts, (path, attrs) -> {
                Path inSnapshot = snapshotDir == null ? null : snapshotDir.toPath().resolve(root.relativize(path));
                if (isShared(path, attrs, inSnapshot)) {
                    clone.shared += attrs.size();
                    clone.sharedFiles.add(inSnapshot.toFile());
                } else {
                    clone.owned += attrs.size();
                }
            });
        } catch (IOException e) {
            throw new SnapDriveError(SnapDriveError.HOST_FAILURE, SnapDriveError.EXIT_FAILURE,
                    "cannot read the content of " + clone.key + " in " + dir + ": " + e.getMessage(), e);
        }
    }

    /** Walks the regular files below root, skipping file systems mounted inside it and files that can't be read. */
    private static void eachRegularFile(Path root, Set<String> mounts, BiConsumer<Path, BasicFileAttributes> action)
            throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                return !path.equals(root) && mounts.contains(path.toAbsolutePath().toString())
                        ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) {
                    action.accept(path, attrs);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path path, IOException e) {
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static boolean isShared(Path file, BasicFileAttributes attrs, Path inSnapshot) {
        if (inSnapshot == null) {
            return false;
        }
        try {
            BasicFileAttributes other = Files.readAttributes(inSnapshot, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return other.isRegularFile() && other.size() == attrs.size()
                    && other.lastModifiedTime().equals(attrs.lastModifiedTime());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the free space of a storage system: the configured capacity less the content of its LUNs and snapshots
     */
    private static long available(Operations ops, String system) {
        State state = ops.getState();
        long used = 0;
        Set<String> mounts = HostFs.mountPoints();
        for (Lun lun : state.getLuns()) {
            if (lun.getSystem().equals(system)) {
                for (Unit unit : ops.unitsOf(lun)) {
                    used += bytes(ops.contentDir(lun, unit.getLv()), mounts);
                }
            }
        }
        used += bytes(new File(StandinFiles.stateDir(), "snapshots/" + system), mounts);
        return Math.max(0, capacity() - used);
    }

    private static long capacity() {
        String value = StandinFiles.unquote(StandinFiles.readConfig().get(CAPACITY_KEY));
        if (value == null || value.isEmpty()) {
            return DEFAULT_CAPACITY;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                    "bad " + CAPACITY_KEY + " in " + StandinFiles.configFile() + ": " + value, e);
        }
    }

    private static long bytes(File dir, Set<String> mounts) {
        if (!dir.isDirectory()) {
            return 0;
        }
        long[] total = new long[1];
        try {
            eachRegularFile(dir.toPath(), mounts, (path, attrs) -> total[0] += attrs.size());
        } catch (IOException e) {
            return total[0];
        }
        return total[0];
    }
}
