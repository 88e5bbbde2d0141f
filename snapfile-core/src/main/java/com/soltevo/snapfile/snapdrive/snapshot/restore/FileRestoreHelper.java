/*
 * Provides file system helpers for snap restore. ensureFilesExist polls until every restored file
 * is visible on the host or the retries run out. makeParentDirectories creates missing parent
 * directories and gives them the file's owner and group with fixed permissions. To do this it
 * relies on the private makeDirectories, which builds the missing chain from the top down. The
 * OperatingSystem bean is used only to set directory security.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.FileSecurityDescriptor;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.snapdrive.SnapDriveException;

import java.io.File;
import java.util.Set;
import java.util.Stack;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileRestoreHelper
{
  private static final NALogger logger = NALogger.getLogger(FileRestoreHelper.class);

  @Autowired
  private OperatingSystem operatingSystem;
  
  /**
   * Checks the NFS attribute cache for the files to restore. 
   * The check verifies that the file exists in the host's filesystem.
   * This is not a guarantee that the filesystem contents match the new contents of the volume.
   */
  public void ensureFilesExist(Set<HostMountedFileSystemFile> files)
  {
    // Up to 120 checks 10 seconds apart give a wait of at most about 20 minutes.
    final int retries = 120;
    final int retrySleepTimeInSeconds = 10;

    int retryCount;
    for (retryCount = 0; retryCount < retries; retryCount++) {

      boolean allExist = true;
      for (HostMountedFileSystemFile file : files) {
        // Every missing file is logged on each pass rather than stopping at the first one.
        if (!file.getCanonicalFile().exists()) {
          allExist = false;
          logger.internal("Snap-restored file " + file + " does not exist in active filesystem.");
        }
      }

      if (allExist) {
        logger.internal("All snap-restored files exist.");
        break;
      }

      // The count printed is retries-retryCount, so the first pass reports 120.
      logger.internal("Sleeping for "+retrySleepTimeInSeconds+" seconds, will try again "+(retries-retryCount)+" times");
      try {
        // An interrupt cuts this sleep short, and the loop simply moves on to the next check.
        Thread.sleep(retrySleepTimeInSeconds * 1000);
      } catch (InterruptedException e) {
        // ignore
      }
    }

    // This final check after the loop decides the outcome, so a file still missing after the last
    // sleep raises SnapDriveException.
    for (HostMountedFileSystemFile file : files) {
      if (!file.getCanonicalFile().exists()) {
        throw new SnapDriveException(logger.debug(MsgKey.SNAPDRIVE_SNAP_RESTORED_FILE_DOESNT_EXIST, file));
      }
    }

    // retryCount is 0 only when every file existed on the first pass; for example, success on the
    // third pass leaves 2, which is reported as 20 seconds.
    if (retryCount != 0) {
      logger.internal("NFS attribute caching detected: One or more files took %s seconds to appear after restore", retryCount*retrySleepTimeInSeconds);
    }
  }


  /**
     * Ensures that any not-yet-existing parent directories of the restored files are created.
     */
    public void makeParentDirectories(Set<HostMountedFileSystemFile> filesToRestore)
    {
        for (HostMountedFileSystemFile fileToRestore : filesToRestore)
        {
            FileSecurityDescriptor fileSecurityDescriptor = fileToRestore.getFileSecurityDescriptor();

            // Only the immediate parent is tested here, and makeDirectories also creates any
            // missing ancestors.
            File parentDir = fileToRestore.getCanonicalFile().getParentFile();
            if (!parentDir.exists()) {
                
                FileSecurityDescriptor directorySecurityDescriptor = null;
                // When the file has no security descriptor, no security is applied to the new
                // directories.
                if (fileSecurityDescriptor!=null) {
                    // The directories get the file's owner and group, with read, write and execute
                    // for the owner and read and execute for the group.
                    directorySecurityDescriptor = operatingSystem.createFileSecurityDescriptor(
                        fileSecurityDescriptor.getFileOwner().getUser(),
                            fileSecurityDescriptor.getFileOwner().getGroup(),
                                FileSecurityDescriptor.AccessControl.OWNER_READ,
                                FileSecurityDescriptor.AccessControl.OWNER_WRITE,
                                FileSecurityDescriptor.AccessControl.OWNER_EXECUTE,
                                FileSecurityDescriptor.AccessControl.GROUP_READ,
                                FileSecurityDescriptor.AccessControl.GROUP_EXECUTE
                        );
                }

                if (!makeDirectories(parentDir, directorySecurityDescriptor)) {
                    String error = MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_CANNOT_CREATE_DIRECTORY, parentDir.getAbsolutePath());
                    throw new SnapDriveException(error);
                }
            }
        }
    }
    
    private boolean makeDirectories(File directory, FileSecurityDescriptor fileSecurityDescriptor)
    {
        // Walks upward from directory, pushing each missing level until it reaches an existing
        // ancestor; popping then creates parents before their children.
        Stack<File> dirsToCreate = new Stack<File>();
        File currentDir = directory;
        while (true)
        {
            if (!currentDir.exists())
                dirsToCreate.push(currentDir);
            else
                break;
            
            currentDir = currentDir.getParentFile();
        }

        while (!dirsToCreate.isEmpty())
        {
            File dirToCreate = dirsToCreate.pop();
            // mkdir creates a single level, which is why the stack order matters; a failure stops
            // the loop and leaves any levels already created in place.
            if (!dirToCreate.mkdir())
                return false;
            
            if (fileSecurityDescriptor!=null)
                operatingSystem.changeFileSecurity(dirToCreate, fileSecurityDescriptor);
        }

        return true;
    }
    
}
