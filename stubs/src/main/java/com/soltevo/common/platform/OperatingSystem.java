/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The operating system this process runs on. Obtain it from {@link OperatingSystemFactory}. Failures are thrown as
 * unchecked exceptions ({@link java.io.UncheckedIOException}, {@link IllegalArgumentException}), except by
 * {@link #copyFile(File, File)}.
 */
public abstract class OperatingSystem {

    public abstract boolean isUnix();

    public abstract boolean isWindows();

    /**
     * @return the platform name in lower case, for example {@code "linux"}
     */
    public abstract String getPlatform();

    /**
     * @return the platform family name in lower case, for example {@code "linux"}
     */
    public abstract String getBasicPlatform();

    /**
     * @return the user this process runs as
     */
    public abstract User getUser();

    /**
     * @throws IllegalArgumentException when there is no such user
     */
    public abstract User getUserFromUsername(String userName);

    /**
     * @throws IllegalArgumentException when there is no such group
     */
    public abstract Group getGroupFromGroupname(String groupName);

    public abstract FileSecurityDescriptor getFileSecurityDescriptor(File file);

    public FileSecurityDescriptor createFileSecurityDescriptor(User user, Group group,
            FileSecurityDescriptor.AccessControl... accessControls) {
        return new FileSecurityDescriptor(new FileOwner(user, group), Arrays.asList(accessControls));
    }

    /**
     * Gives the file to the owner's user and group (either left as is when null).
     */
    public abstract void changeOwner(File file, FileOwner fileOwner);

    /**
     * Applies the owner (when set) and the permissions of the descriptor to the file; does nothing for a null
     * descriptor.
     */
    public abstract void changeFileSecurity(File file, FileSecurityDescriptor fileSecurityDescriptor);

    /**
     * Copies the content and attributes of a file, replacing the destination if it exists.
     */
    public abstract void copyFile(File source, File destination) throws IOException;

    public abstract DeviceAnalyzer createDeviceAnalyzer();

    public abstract MountpointMapper createMountpointMapper();

    /**
     * @return the partition table (MBR or GPT) of the given disk or disk image
     */
    public abstract PartitionTable readPartitionTable(File device);
}
