/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The local ASM instance, a stand-in that does the work on this machine:
 * <ul>
 * <li>disk groups are made of disk files (or devices) that carry everything: a header with the disk-group and disk
 * names, the disk group's directory, and the files' data in allocation units striped over the disks (see
 * {@link ASMDiskHeader} and {@code StandInDiskGroup}), so a snapshot or clone of the file systems holding the disks
 * carries the disk group;</li>
 * <li>disk groups that are not mounted are discovered from the disks that the disk string ({@code asm_diskstring})
 * matches (see {@code DiskDiscovery}; empty, the default, means {@code <mount point>/asm/*.dsk} of every mounted file
 * system, and {@code ORCL:*});</li>
 * <li>the instance state (parameters, mounted disk groups) is kept in the home directory: system property
 * {@code asm.standin.home}, else environment variable {@code ASM_STANDIN_HOME}, else {@code /var/lib/asm-standin}.</li>
 * </ul>
 * The constructor has no side effects; each call opens the files it needs and closes them before it returns.
 */
public class LocalASMInstance extends ASMInstance {

    /** @return the disk group (mounted, or found through the disk string), null if there is none of that name */
    public ASMDiskGroupInfo queryDiskGroup(String diskGroupName) {
        String name = nameOrNull(diskGroupName);
        if (name == null) {
            return null;
        }
        return StandInHome.locked(() -> {
            StandInDiskGroup group = mountedGroup(name);
            if (group != null) {
                return new ASMDiskGroupInfo(name, group.groupNumber);
            }
            return dismountedDisks().containsKey(name) ? new ASMDiskGroupInfo(name, 0) : null;
        });
    }

    /** @return the disks of the disk group; their group number is 0 while it is not mounted */
    public List<ASMDiskInfo> queryDisks(ASMDiskGroupInfo asmDiskGroupInfo) {
        String name = nameOrNull(asmDiskGroupInfo.getName());
        if (name == null) {
            return new ArrayList<ASMDiskInfo>();
        }
        return StandInHome.locked(() -> {
            List<ASMDiskInfo> disks = new ArrayList<ASMDiskInfo>();
            StandInDiskGroup group = mountedGroup(name);
            if (group != null) {
                for (DiskDiscovery.Disk disk : group.disks) {
                    disks.add(diskInfo(group.groupNumber, disk));
                }
            } else {
                for (DiskDiscovery.Disk disk : dismountedDisks().getOrDefault(name,
                        Collections.<DiskDiscovery.Disk> emptyList())) {
                    disks.add(diskInfo(0, disk));
                }
            }
            return disks;
        });
    }

    /** @return the disk of a mounted disk group with that compound index, null if there is none */
    public ASMDiskInfo queryDiskByCompoundIndex(long compoundIndex) {
        long groupNumber = compoundIndex >>> 24;
        long diskNumber = compoundIndex & 0xFFFFFFL;
        return StandInHome.locked(() -> {
            for (StandInDiskGroup group : mountedGroups().values()) {
                if (group.groupNumber == groupNumber && diskNumber < group.disks.size()) {
                    return diskInfo(groupNumber, group.disks.get((int) diskNumber));
                }
            }
            return null;
        });
    }

    /** @return the files, directories and roots of every mounted disk group */
    public ASMFileSystemState queryFileSystemState() {
        return StandInHome.locked(() -> {
            Map<String, ASMDiskGroupInfo> diskGroups = new LinkedHashMap<String, ASMDiskGroupInfo>();
            Map<ASMFile, ASMFileInfo> names = new LinkedHashMap<ASMFile, ASMFileInfo>();
            for (StandInDiskGroup group : mountedGroups().values()) {
                diskGroups.put(group.name, new ASMDiskGroupInfo(group.name, group.groupNumber));
                ASMFile root = new ASMFile("+" + group.name);
                names.put(root, directoryInfo(root));
                for (ASMFileInfo info : rows(group)) {
                    names.put(info.getASMFile(), info);
                }
            }
            return new ASMFileSystemState(diskGroups, names);
        });
    }

    /** @return the files and directories of the mounted disk group (empty if it is not mounted) */
    public List<ASMFileInfo> queryFilesByDiskGroup(String diskGroupName) {
        String name = nameOrNull(diskGroupName);
        if (name == null) {
            return new ArrayList<ASMFileInfo>();
        }
        return StandInHome.locked(() -> {
            StandInDiskGroup group = mountedGroup(name);
            return group == null ? new ArrayList<ASMFileInfo>() : rows(group);
        });
    }

    /** @return the disk group's ADVM volumes: none, the stand-in has no ADVM */
    public List<ASMVolumeInfo> queryDiskGroupADVMVolumes(String diskGroupName) {
        return new ArrayList<ASMVolumeInfo>();
    }

    /** @return the disk group if it holds clusterware voting files: never, the stand-in has no clusterware */
    public List<ASMDiskGroupInfo> queryDiskGroupVotingFile(String diskGroupName) {
        return new ArrayList<ASMDiskGroupInfo>();
    }

    /** @return the file's extents (an allocation unit each), in file order */
    public ASMFileExtentMap queryExtentMap(ASMDiskGroupInfo asmDiskGroupInfo, ASMFileInfo asmFileInfo) {
        String name = ASMDiskHeader.checkName(stripPlus(asmDiskGroupInfo.getName()));
        return StandInHome.locked(() -> {
            StandInDiskGroup group = mountedGroup(name);
            if (group == null) {
                throw new IllegalStateException("disk group " + name + " is not mounted");
            }
            if (asmFileInfo.isDirectory()) {
                return new ASMFileExtentMap(Collections.<ASMExtent> emptyList());
            }
            StandInDiskGroup.FileEntry entry = group.readDirectory().fileByNumber(asmFileInfo.getFileNumber());
            if (entry == null) {
                throw new IllegalStateException("disk group " + name + " has no file number "
                        + asmFileInfo.getFileNumber());
            }
            return group.extentMap(entry);
        });
    }

    /**
     * Copies each source file's content to its destination, replacing the destination's content if it exists (it
     * keeps its file number). Both disk groups must be mounted. The stand-in reads the disk groups' current
     * directories, so the given state is not needed.
     */
    public void copyFiles(Set<ASMFileCopyRequest> asmFileCopyRequests, ASMFileSystemState asmFileSystemState) {
        StandInHome.locked(() -> {
            for (ASMFileCopyRequest request : asmFileCopyRequests) {
                copy(request.getSource(), request.getDestination(), request.getOracleFileType());
            }
            return null;
        });
    }

    private static void copy(ASMFile source, ASMFile destination, OracleFileType type) throws IOException {
        if (source.equals(destination)) {
            return;
        }
        StandInDiskGroup sourceGroup = requireMounted(source.getDiskGroupName());
        StandInDiskGroup.Directory sourceDirectory = sourceGroup.readDirectory();
        StandInDiskGroup.FileEntry entry = sourceDirectory.files.get(source.getPathWithinDiskGroup());
        if (entry == null) {
            throw new IllegalStateException(source + " does not exist");
        }
        boolean sameGroup = source.getDiskGroupName().equals(destination.getDiskGroupName());
        StandInDiskGroup destinationGroup = sameGroup ? sourceGroup : requireMounted(destination.getDiskGroupName());
        StandInDiskGroup.Directory destinationDirectory = sameGroup ? sourceDirectory
                : destinationGroup.readDirectory();
        try (InputStream in = sourceGroup.open(entry)) {
            destinationGroup.write(destinationDirectory, destination.getPathWithinDiskGroup(),
                    type != null ? type : entry.type, entry.size, in);
        }
        destinationGroup.writeDirectory(destinationDirectory);
    }

    /**
     * Drops the disk group, with its content: the headers of its disks are erased, so that they no longer belong to
     * a disk group.
     */
    public void dropDiskGroup(ASMDiskGroupInfo asmDiskGroupInfo) {
        String name = ASMDiskHeader.checkName(stripPlus(asmDiskGroupInfo.getName()));
        StandInHome.locked(() -> {
            StandInDiskGroup group = mountedGroup(name);
            List<DiskDiscovery.Disk> disks = group != null ? group.disks : dismountedDisks().get(name);
            if (disks == null) {
                throw new IllegalStateException("disk group " + name + " not found");
            }
            StandInHome.removeMount(name);
            for (DiskDiscovery.Disk disk : disks) {
                ASMDiskHeader header = new ASMDiskHeader(disk.getDevice());
                if (header.read() && name.equals(header.getDiskGroupName())) {
                    header.erase();
                }
            }
            return null;
        });
    }

    /** @return the parameter {@code asm_diskstring} (empty: the stand-in's default, see the class comment) */
    public String getASMDiskString() {
        return StandInHome.locked(() -> StandInHome.parameter(StandInHome.ASM_DISKSTRING));
    }

    /** @return whether the disk string matches the disk path ({@code ORCL:<label>} or a file path) */
    public boolean isDiskPathDiscoverable(String diskPath) {
        return DiskDiscovery.matches(getASMDiskString(), diskPath);
    }

    /** Closes the connection to the instance. The stand-in holds none open between calls: nothing to do. */
    public void closeConnection() {
    }

    /* ------------------------------------------------------------------------------------------------------------
     * What the tester tool does (ASMStandInTool)
     */

    /**
     * Creates a disk group on the disks, and mounts it. Disk files that do not exist, or are empty, are created with
     * the given size.
     *
     * @return the disk paths that the disk string does not match (the disk group cannot be found again from them
     *         once it is dismounted)
     */
    List<String> createDiskGroup(String diskGroupName, List<File> disks, long newDiskSize, int auSize) {
        String name = ASMDiskHeader.checkName(stripPlus(diskGroupName));
        if (disks.isEmpty()) {
            throw new IllegalArgumentException("no disk given");
        }
        return StandInHome.locked(() -> {
            if (mountedGroup(name) != null || dismountedDisks().containsKey(name)) {
                throw new IllegalStateException("disk group " + name + " exists");
            }
            List<File> files = new ArrayList<File>();
            for (File disk : disks) {
                File file = disk.getAbsoluteFile();
                ASMDiskHeader header = new ASMDiskHeader(file);
                if (header.read()) {
                    throw new IllegalStateException(file + " is a disk of disk group " + header.getDiskGroupName()
                            + "; drop that disk group first");
                }
                if (!file.exists() || (file.isFile() && file.length() == 0)) {
                    if (file.getParentFile() != null) {
                        Files.createDirectories(file.getParentFile().toPath());
                    }
                    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                        raf.setLength(newDiskSize);
                    }
                }
                if (files.contains(file)) {
                    throw new IllegalArgumentException(file + " is given twice");
                }
                files.add(file);
            }
            StandInDiskGroup created = StandInDiskGroup.create(name, files, auSize);
            record(StandInDiskGroup.assemble(name, nextGroupNumber(), created.disks));
            String diskString = StandInHome.parameter(StandInHome.ASM_DISKSTRING);
            List<String> undiscoverable = new ArrayList<String>();
            for (DiskDiscovery.Disk disk : created.disks) {
                if (!DiskDiscovery.matches(diskString, disk.path)) {
                    undiscoverable.add(disk.path);
                }
            }
            return undiscoverable;
        });
    }

    /** Writes the local file's content to the ASM file, replacing its content if it exists. */
    void putFile(ASMFile asmFile, OracleFileType type, File localFile) {
        StandInHome.locked(() -> {
            StandInDiskGroup group = requireMounted(asmFile.getDiskGroupName());
            StandInDiskGroup.Directory directory = group.readDirectory();
            try (InputStream in = Files.newInputStream(localFile.toPath())) {
                group.write(directory, asmFile.getPathWithinDiskGroup(), type, Files.size(localFile.toPath()), in);
            }
            group.writeDirectory(directory);
            return null;
        });
    }

    /** Writes the ASM file's content to the local file. */
    void getFile(ASMFile asmFile, OutputStream out) {
        StandInHome.locked(() -> {
            StandInDiskGroup group = requireMounted(asmFile.getDiskGroupName());
            StandInDiskGroup.FileEntry entry = group.readDirectory().files.get(asmFile.getPathWithinDiskGroup());
            if (entry == null) {
                throw new IllegalArgumentException(asmFile + " does not exist");
            }
            try (InputStream in = group.open(entry)) {
                in.transferTo(out);
            }
            out.flush();
            return null;
        });
    }

    /** Removes the ASM file. */
    void removeFile(ASMFile asmFile) {
        StandInHome.locked(() -> {
            StandInDiskGroup group = requireMounted(asmFile.getDiskGroupName());
            StandInDiskGroup.Directory directory = group.readDirectory();
            group.remove(directory, asmFile.getPathWithinDiskGroup());
            group.writeDirectory(directory);
            return null;
        });
    }

    /* ------------------------------------------------------------------------------------------------------------
     * Helpers
     */

    private static StandInDiskGroup requireMounted(String name) throws IOException {
        StandInDiskGroup group = mountedGroup(name);
        if (group == null) {
            throw new IllegalStateException("disk group " + name + " is not mounted");
        }
        return group;
    }

    /** @return the rows of the disk group's files and directories (its root excepted) */
    private static List<ASMFileInfo> rows(StandInDiskGroup group) throws IOException {
        Map<ASMFile, ASMFileInfo> rows = new LinkedHashMap<ASMFile, ASMFileInfo>();
        ASMFile root = new ASMFile("+" + group.name);
        for (StandInDiskGroup.FileEntry entry : group.readDirectory().files.values()) {
            String[] segments = entry.path.split("/");
            ASMFile directory = root;
            for (int i = 0; i < segments.length - 1; i++) {
                directory = new ASMFile(directory, segments[i]);
                rows.putIfAbsent(directory, directoryInfo(directory));
            }
            ASMFile file = new ASMFile(root, entry.path);
            rows.put(file, new ASMFileInfo(file, entry.number, entry.type, false, false));
        }
        return new ArrayList<ASMFileInfo>(rows.values());
    }

    private static ASMFileInfo directoryInfo(ASMFile directory) {
        return new ASMFileInfo(directory, ASMFileInfo.DIRECTORY_FILE_NUMBER, null, false, true);
    }

    private static ASMDiskInfo diskInfo(long groupNumber, DiskDiscovery.Disk disk) {
        return new ASMDiskInfo(groupNumber, disk.header.getDiskNumber(), disk.header.getDiskName(), disk.path);
    }

    private static String stripPlus(String name) {
        String trimmed = name == null ? "" : name.trim();
        return trimmed.startsWith("+") ? trimmed.substring(1) : trimmed;
    }

    private static String nameOrNull(String name) {
        try {
            return ASMDiskHeader.checkName(stripPlus(name));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
