/*
 * Spring component that uses the injected OperatingSystem for two jobs: setting ownership on
 * connected files and copying files concurrently. For each file, ownership is chosen by overlaying
 * the optional connect-as user and group on the owner recorded in the snapshot. When the snapshot
 * has no owner, the file's live owner is used instead. A change can also be carried up through
 * parent directories to a given root. Copies run on a fixed thread pool sized from the application
 * config bundle, and the caller blocks until every copy has finished.
 */
package com.soltevo.snapfile.common;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.FileOwner;
import com.soltevo.common.platform.FileSecurityDescriptor;
import com.soltevo.common.platform.Group;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.PlatformException;
import com.soltevo.common.platform.User;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.snapfile.api.connect.mapping.UserGroupConnectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OperatingSystemUtils {

    private static final NALogger logger = NALogger.getLogger(OperatingSystemUtils.class);

    @Autowired
    private OperatingSystem operatingSystem;

    @Autowired
    @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    /**
     * Same as the three-argument form with no root directory, so only the connected files
     * themselves are changed, not their parents.
     */
    public void changeOwnershipOnConnectedResources(UserGroupConnectInfo connectAsInfo,
                                                    Map<File, FileSecurityDescriptor> connectedFileToSourceFileSecurityInfo) {
        changeOwnershipOnConnectedResources(connectAsInfo, connectedFileToSourceFileSecurityInfo, null);
    }

    public void changeOwnershipOnConnectedResources(UserGroupConnectInfo connectAsInfo,
                                                    Map<File, FileSecurityDescriptor> connectedFileToSourceFileSecurityInfo,
                                                    File rootDir) {
        // Names are resolved to platform users and groups once, before the loop. A null
        // connectAsInfo or name leaves that part null, so each file keeps its own value for it.
        User connectAsUser = null;
        Group connectAsGroup = null;
        if (connectAsInfo != null && connectAsInfo.getUserName() != null) {
            connectAsUser = operatingSystem.getUserFromUsername(connectAsInfo.getUserName());
        }
        if (connectAsInfo != null && connectAsInfo.getGroupName() != null) {
            connectAsGroup = operatingSystem.getGroupFromGroupname(connectAsInfo.getGroupName());
        }

        for (Map.Entry<File, FileSecurityDescriptor> connectedEntry : connectedFileToSourceFileSecurityInfo.entrySet()) {
            File connectedFile = connectedEntry.getKey();

            // If connectAs has been used, use only the connectAs settings, not any snapshot settings.
            FileSecurityDescriptor fileSecurityDescriptorFromSnapshot = connectedEntry.getValue();
            FileOwner currentFileOwner;
            // Without a snapshot owner, the live owner is read from disk, so the comparison below
            // is against what the file actually has.
            if (fileSecurityDescriptorFromSnapshot == null
                    || fileSecurityDescriptorFromSnapshot.getFileOwner() == null) {
                currentFileOwner = operatingSystem.getFileSecurityDescriptor(connectedFile).getFileOwner();
            } else {
                currentFileOwner = fileSecurityDescriptorFromSnapshot.getFileOwner();
            }

            // Take any unspecified part of the connectAs, and use the snapshot's settings.
            User newUser = connectAsUser == null ? currentFileOwner.getUser() : connectAsUser;
            Group newGroup = connectAsGroup == null ? currentFileOwner.getGroup() : connectAsGroup;
            FileOwner newFileOwner = new FileOwner(newUser, newGroup);

            // Example: connect-as gives only group G and the snapshot owner is (U1, G1), so the
            // new owner is (U1, G). Since it differs, the file is chowned, the snapshot security
            // descriptor is applied, and, given a root, its parents are updated.
            if (!newFileOwner.equals(currentFileOwner)) {
                logger.internal("Chowning file " + connectedFile + " to " + newFileOwner);
                operatingSystem.changeOwner(connectedFile, newFileOwner);
                operatingSystem.changeFileSecurity(connectedFile, fileSecurityDescriptorFromSnapshot);
                if (rootDir != null) {
                    changeOwnerAndParents(connectedFile.getParentFile(), newFileOwner, rootDir);
                }
            }
        }
    }

    /**
     * Changes dir and then each ancestor in turn, stopping after rootDir itself; for /mnt/a/b with
     * rootDir /mnt it changes /mnt/a/b, /mnt/a and /mnt. The match is an exact string compare of
     * absolute paths.
     */
    public void changeOwnerAndParents(File dir, FileOwner newFileOwner, File rootDir) {
        operatingSystem.changeOwner(dir, newFileOwner);
        if (dir.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
            return;
        }
        File parent = dir.getParentFile();
        // Reaching the top of the tree without meeting rootDir only logs a message; every
        // directory visited has already been changed.
        if (parent == null) {
            logger.internal("Did not find root directory '" + rootDir + "' while changing file ownership.");
        } else {
            changeOwnerAndParents(parent, newFileOwner, rootDir);
        }
    }

    /**
     * Pool size for copyFilesInParallel, read from 'restore.fileCopyThreads' and defaulting to 5.
     */
    private static final ConfigProperty<Integer> FILE_COPY_THREADS =
            ConfigProperty.intProperty("restore.fileCopyThreads", 5);

    @SneakyThrows
    public void copyFilesInParallel(Map<File, File> sourceToDestinationMap) {
        Integer numThreads = FILE_COPY_THREADS.lookup(configBundle);

        // Build list of Callables.
        List<Callable<Object>> fileCopyTasks = new ArrayList<>();
        for (Map.Entry<File, File> entry : sourceToDestinationMap.entrySet()) {
            final File source = entry.getKey();
            final File destination = entry.getValue();

            // Each source and destination pair becomes one task, which calls the injected
            // OperatingSystem's copyFile on a pool thread.
            fileCopyTasks.add(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    OperatingSystemUtils.this.operatingSystem.copyFile(source, destination);
                    return null;
                }
            });
        }

        // Run the file copy tasks in parallel, waiting for them all to complete.
        ExecutorService executorService = Executors.newFixedThreadPool(numThreads);
        // invokeAll returns only after every task has completed or failed, and an empty map gives
        // an empty list at once.
        try {
            // This should block until all copies are complete.
            List<Future<Object>> futures = executorService.invokeAll(fileCopyTasks);

            // Do one pass to wait on all of them. This way if more than one fail, when we bail out, all tasks will
            // be done.
            for (Future<Object> future : futures) {
                // Future.get() wraps a failure of the copy in an ExecutionException; rethrow its cause.
                try {
                    future.get();
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Failures are checked in the map's iteration order, and only the first one
                    // found is rethrown, carrying its cause's message.
                    throw new PlatformException(cause.getLocalizedMessage(), cause);
                }
            }
        } catch (InterruptedException e) {
            // Interruption while waiting is turned into an unchecked exception.
            throw new RuntimeException(e.getLocalizedMessage(), e);
        } finally {
            // The pool is shut down on every path, so its threads do not outlive the call.
            executorService.shutdown();
        }
    }

    /**
     * Exposes the injected OperatingSystem to callers.
     */
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

}
