/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the lock that serializes every
 * read-modify-write of the stand-in's state between the command and the daemon (and the daemon's threads).
 */
package standin.snapdrive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Exclusive lock on the state directory: a file lock on {@code <state>/lock} between processes, and a reentrant lock
 * between the threads of one process. Reentrant within a thread; release by {@link #close()}.
 *
 * <pre>
 * try (StateLock lock = StateLock.acquire()) {
 *     State state = State.load();
 *     ...
 *     state.save();
 * }
 * </pre>
 */
public final class StateLock implements AutoCloseable {

    private static final ReentrantLock THREAD_LOCK = new ReentrantLock();
    private static RandomAccessFile lockFile;
    private static FileLock fileLock;

    private boolean closed;

    private StateLock() {
    }

    /**
     * Waits until the state is free and takes it.
     */
    public static StateLock acquire() {
        THREAD_LOCK.lock();
        if (THREAD_LOCK.getHoldCount() == 1) {
            File dir = StandinFiles.stateDir();
            try {
                if (!dir.isDirectory()) {
                    throw new IOException("the state directory " + dir + " does not exist (run the stand-in's install)");
                }
                lockFile = new RandomAccessFile(new File(dir, "lock"), "rw");
                fileLock = lockFile.getChannel().lock();
            } catch (IOException | RuntimeException e) {
                closeQuietly();
                THREAD_LOCK.unlock();
                throw new SnapDriveError(SnapDriveError.INTERNAL, SnapDriveError.EXIT_FAILURE,
                        "cannot lock the state: " + e.getMessage(), e);
            }
        }
        return new StateLock();
    }

    /**
     * @return whether the calling thread holds the lock
     */
    public static boolean isHeldByCurrentThread() {
        return THREAD_LOCK.isHeldByCurrentThread();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (THREAD_LOCK.getHoldCount() == 1) {
            closeQuietly();
        }
        THREAD_LOCK.unlock();
    }

    private static void closeQuietly() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (lockFile != null) {
                lockFile.close();
            }
        } catch (IOException e) {
            // closing the file releases the lock anyway
        } finally {
            fileLock = null;
            lockFile = null;
        }
    }
}
