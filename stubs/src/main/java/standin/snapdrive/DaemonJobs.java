/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the asynchronous jobs of its daemon
 * (restores, clone splits), kept in the daemon's memory.
 */
package standin.snapdrive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The jobs of one kind, by id. Ids are {@code <prefix>-<daemon start in base 36>-<n>}, so that an id from an earlier
 * run of the daemon is not taken for a new job. The most recent {@value #KEPT} jobs are kept.
 */
final class DaemonJobs<J> {

    static final int KEPT = 1000;

    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "snapdrived-job");
        thread.setDaemon(true);
        return thread;
    });

    private final String prefix;
    private final AtomicLong counter = new AtomicLong();
    private final Map<String, J> jobs = new LinkedHashMap<String, J>() {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, J> eldest) {
            return size() > KEPT;
        }
    };

    DaemonJobs(String prefix) {
        this.prefix = prefix;
    }

    String newId() {
        return prefix + "-" + RUN + "-" + counter.incrementAndGet();
    }

    synchronized void put(String id, J job) {
        jobs.put(id, job);
    }

    /** @return the job, or null when the id is unknown (or null) */
    synchronized J get(String id) {
        return id == null ? null : jobs.get(id.trim());
    }

    static void execute(Runnable work) {
        EXECUTOR.execute(work);
    }
}
