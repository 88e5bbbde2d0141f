/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import com.soltevo.common.execution.ProcessExecutionException;
import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutorFactory;
import com.soltevo.common.execution.ShellResult;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Linux: users and groups from the name service ({@code getent}, or the files in /etc), file security from the
 * POSIX attributes, devices from sysfs, mount points from /proc/self/mounts.
 */
class LinuxOperatingSystem extends OperatingSystem {

    @Override
    public boolean isUnix() {
        return true;
    }

    @Override
    public boolean isWindows() {
        return false;
    }

    @Override
    public String getPlatform() {
        return "linux";
    }

    @Override
    public String getBasicPlatform() {
        return "linux";
    }

    @Override
    public User getUser() {
        String name = System.getProperty("user.name");
        String[] entry = getent("passwd", name);
        return entry == null ? new User(name, -1) : new User(entry[0], Integer.parseInt(entry[2]));
    }

    @Override
    public User getUserFromUsername(String userName) {
        String[] entry = getent("passwd", userName);
        if (entry == null) {
            throw new IllegalArgumentException("No such user: " + userName);
        }
        return new User(entry[0], Integer.parseInt(entry[2]));
    }

    @Override
    public Group getGroupFromGroupname(String groupName) {
        String[] entry = getent("group", groupName);
        if (entry == null) {
            throw new IllegalArgumentException("No such group: " + groupName);
        }
        return new Group(entry[0], Integer.parseInt(entry[2]));
    }

    /**
     * @return the fields of the entry of the given name (or number) in the passwd or group database, or null
     */
    private static String[] getent(String database, String key) {
        ShellResult result;
        try {
            result = ShellExecutorFactory.createShellExecutor().execute(new ShellCommand("getent", database, "--", key));
        } catch (ProcessExecutionException e) {
            return readEntry(Paths.get("/etc", database), key);
        }
        if (result.getExitCode() == 2) {
            return null;
        }
        if (result.isNonZeroExitCode() || result.getStdOut().isEmpty()) {
            throw new IllegalStateException("Cannot look up " + key + " in " + database + ": " + result.allOutAsString());
        }
        return result.getStdOut().get(0).split(":", -1);
    }

    private static String[] readEntry(Path file, String key) {
        try {
            for (String line : Files.readAllLines(file, Charset.defaultCharset())) {
                String[] fields = line.split(":", -1);
                if (fields.length >= 3 && (fields[0].equals(key) || fields[2].equals(key))) {
                    return fields;
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public FileSecurityDescriptor getFileSecurityDescriptor(File file) {
        Path path = file.toPath();
        try {
            PosixFileAttributes attributes = Files.readAttributes(path, PosixFileAttributes.class);
            Map<String, Object> ids = Files.readAttributes(path, "unix:uid,gid");
            User user = new User(attributes.owner().getName(), (Integer) ids.get("uid"));
            Group group = new Group(attributes.group().getName(), (Integer) ids.get("gid"));
            List<FileSecurityDescriptor.AccessControl> accessControls = new ArrayList<FileSecurityDescriptor.AccessControl>();
            for (PosixFilePermission permission : attributes.permissions()) {
                accessControls.add(FileSecurityDescriptor.AccessControl.valueOf(permission.name()));
            }
            return new FileSecurityDescriptor(new FileOwner(user, group), accessControls);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the owner and permissions of " + file, e);
        }
    }

    @Override
    public void changeOwner(File file, FileOwner fileOwner) {
        if (fileOwner == null) {
            return;
        }
        Path path = file.toPath();
        UserPrincipalLookupService lookup = path.getFileSystem().getUserPrincipalLookupService();
        PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
        try {
            User user = fileOwner.getUser();
            if (user != null) {
                UserPrincipal principal;
                try {
                    principal = lookup.lookupPrincipalByName(user.getName());
                } catch (UserPrincipalNotFoundException e) {
                    if (user.getId() < 0) {
                        throw e;
                    }
                    principal = lookup.lookupPrincipalByName(Integer.toString(user.getId()));
                }
                view.setOwner(principal);
            }
            Group group = fileOwner.getGroup();
            if (group != null) {
                GroupPrincipal principal;
                try {
                    principal = lookup.lookupPrincipalByGroupName(group.getName());
                } catch (UserPrincipalNotFoundException e) {
                    if (group.getId() < 0) {
                        throw e;
                    }
                    principal = lookup.lookupPrincipalByGroupName(Integer.toString(group.getId()));
                }
                view.setGroup(principal);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot give " + file + " to " + fileOwner, e);
        }
    }

    @Override
    public void changeFileSecurity(File file, FileSecurityDescriptor fileSecurityDescriptor) {
        if (fileSecurityDescriptor == null) {
            return;
        }
        changeOwner(file, fileSecurityDescriptor.getFileOwner());
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (FileSecurityDescriptor.AccessControl accessControl : fileSecurityDescriptor.getAccessControls()) {
            permissions.add(PosixFilePermission.valueOf(accessControl.name()));
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), permissions);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot set the permissions of " + file, e);
        }
    }

    @Override
    public void copyFile(File source, File destination) throws IOException {
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    @Override
    public DeviceAnalyzer createDeviceAnalyzer() {
        return new LinuxDeviceAnalyzer();
    }

    @Override
    public MountpointMapper createMountpointMapper() {
        return new LinuxMountpointMapper(Paths.get("/proc/self/mounts"));
    }

    @Override
    public PartitionTable readPartitionTable(File device) {
        try {
            return PartitionTableReader.read(device.toPath(), new LinuxDeviceAnalyzer().logicalBlockSize(device));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the partition table of " + device, e);
        }
    }
}
