/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * The disks of one disk group, and the group's content kept on them.
 * <p>
 * Each disk is cut into allocation units (AUs). AU 0 of every disk holds the disk header (first 4 KiB, see
 * {@link ASMDiskHeader}) and, from offset 4096, a copy of the disk group's directory; the copy with the highest
 * generation wins. The directory lists the files: number, path within the disk group, type, size and the AUs that
 * hold the data, as (disk number, AU number) in file order. A file's AUs are striped over the disks. Directory layout,
 * big-endian: magic "ASMSTDIR", long generation, int payload length, int CRC-32 of the payload, then the payload: int
 * next file number, int file count, and per file: int number, UTF path, UTF type, long size, int AU count, and per AU
 * int disk number, int AU number.
 */
final class StandInDiskGroup {

    static final int FIRST_FILE_NUMBER = 256;
    static final int DEFAULT_AU_SIZE = 1024 * 1024;

    private static final byte[] DIRECTORY_MAGIC = "ASMSTDIR".getBytes(StandardCharsets.US_ASCII);
    private static final int DIRECTORY_HEADER_SIZE = 24;

    /** A file of the disk group. */
    static final class FileEntry {
        final int number;
        final String path;
        final OracleFileType type;
        final long size;
        /** The file's AUs in file order, as {disk number, AU number}. */
        final List<int[]> allocations;

        FileEntry(int number, String path, OracleFileType type, long size, List<int[]> allocations) {
            this.number = number;
            this.path = path;
            this.type = type;
            this.size = size;
            this.allocations = allocations;
        }
    }

    /** The disk group's directory. */
    static final class Directory {
        long generation;
        int nextFileNumber = FIRST_FILE_NUMBER;
        final Map<String, FileEntry> files = new TreeMap<String, FileEntry>();

        FileEntry fileByNumber(long number) {
            for (FileEntry entry : files.values()) {
                if (entry.number == number) {
                    return entry;
                }
            }
            return null;
        }
    }

    final String name;
    final long groupNumber;
    /** The disks, indexed by disk number. */
    final List<DiskDiscovery.Disk> disks;
    final int auSize;

    private StandInDiskGroup(String name, long groupNumber, List<DiskDiscovery.Disk> disks, int auSize) {
        this.name = name;
        this.groupNumber = groupNumber;
        this.disks = disks;
        this.auSize = auSize;
    }

    /**
     * Puts the disks of a disk group together.
     *
     * @throws IllegalStateException if a disk is missing, doubled or does not fit
     */
    static StandInDiskGroup assemble(String name, long groupNumber, List<DiskDiscovery.Disk> found) {
        if (found.isEmpty()) {
            throw new IllegalStateException("no disk of disk group " + name + " found");
        }
        int diskCount = found.get(0).header.getDiskCount();
        int auSize = found.get(0).header.getAUSize();
        DiskDiscovery.Disk[] byNumber = new DiskDiscovery.Disk[Math.max(diskCount, 0)];
        for (DiskDiscovery.Disk disk : found) {
            ASMDiskHeader header = disk.header;
            if (!name.equals(header.getDiskGroupName()) || header.getDiskCount() != diskCount
                    || header.getAUSize() != auSize || header.getDiskNumber() < 0
                    || header.getDiskNumber() >= diskCount) {
                throw new IllegalStateException("disk " + disk.path + " does not fit disk group " + name);
            }
            DiskDiscovery.Disk other = byNumber[header.getDiskNumber()];
            if (other != null) {
                throw new IllegalStateException("disk group " + name + " has duplicate disks " + other.path + " and "
                        + disk.path + " (disk " + header.getDiskName() + ")");
            }
            byNumber[header.getDiskNumber()] = disk;
        }
        for (int number = 0; number < byNumber.length; number++) {
            if (byNumber[number] == null) {
                throw new IllegalStateException("disk number " + number + " of disk group " + name + " is missing");
            }
        }
        return new StandInDiskGroup(name, groupNumber, Collections.unmodifiableList(Arrays.asList(byNumber)), auSize);
    }

    /** Writes new headers and an empty directory on the disks (in disk-number order). */
    static StandInDiskGroup create(String name, List<File> devices, int auSize) throws IOException {
        List<DiskDiscovery.Disk> disks = new ArrayList<DiskDiscovery.Disk>();
        for (int number = 0; number < devices.size(); number++) {
            File device = devices.get(number);
            long auCount = deviceSize(device) / auSize;
            if (auCount < 2) {
                throw new IllegalArgumentException(device + " is too small: a disk needs at least two allocation units of "
                        + auSize + " bytes");
            }
            ASMDiskHeader header = new ASMDiskHeader(device);
            header.format(number, devices.size(), auSize, auCount, String.format("%s_%04d", name, number), name);
            disks.add(new DiskDiscovery.Disk(DiskDiscovery.normalize(device.getPath()), header));
        }
        StandInDiskGroup group = new StandInDiskGroup(name, 0, disks, auSize);
        group.writeDirectory(new Directory());
        return group;
    }

    /** @return the size of a disk file or block device in bytes */
    static long deviceSize(File device) throws IOException {
        Path path = device.toPath();
        if (Files.isRegularFile(path)) {
            return Files.size(path);
        }
        Path sizeFile = Paths.get("/sys/class/block", path.toRealPath().getFileName().toString(), "size");
        if (Files.isRegularFile(sizeFile)) {
            return Long.parseLong(new String(Files.readAllBytes(sizeFile), StandardCharsets.US_ASCII).trim()) * 512;
        }
        throw new IOException("cannot tell the size of " + device);
    }

    /* ------------------------------------------------------------------------------------------------------------
     * Directory
     */

    Directory readDirectory() throws IOException {
        Directory best = null;
        for (DiskDiscovery.Disk disk : disks) {
            Directory directory = readDirectory(disk);
            if (directory != null && (best == null || directory.generation > best.generation)) {
                best = directory;
            }
        }
        if (best == null) {
            throw new IllegalStateException("no disk of disk group " + name + " holds a valid directory");
        }
        return best;
    }

    private Directory readDirectory(DiskDiscovery.Disk disk) throws IOException {
        try (FileChannel channel = FileChannel.open(disk.getDevice().toPath(), StandardOpenOption.READ)) {
            ByteBuffer header = ByteBuffer.allocate(DIRECTORY_HEADER_SIZE);
            readFully(channel, header, ASMDiskHeader.BLOCK_SIZE);
            byte[] magic = new byte[DIRECTORY_MAGIC.length];
            header.get(0, magic);
            long generation = header.getLong(8);
            int length = header.getInt(16);
            int crc = header.getInt(20);
            if (!Arrays.equals(magic, DIRECTORY_MAGIC) || length < 0 || length > maxDirectorySize()) {
                return null;
            }
            ByteBuffer payload = ByteBuffer.allocate(length);
            readFully(channel, payload, ASMDiskHeader.BLOCK_SIZE + DIRECTORY_HEADER_SIZE);
            CRC32 checksum = new CRC32();
            checksum.update(payload.array());
            if ((int) checksum.getValue() != crc) {
                return null;
            }
            Directory directory = new Directory();
            directory.generation = generation;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload.array()));
            directory.nextFileNumber = in.readInt();
            int fileCount = in.readInt();
            for (int i = 0; i < fileCount; i++) {
                int number = in.readInt();
                String path = in.readUTF();
                OracleFileType type = OracleFileType.valueOf(in.readUTF());
                long size = in.readLong();
                int auCount = in.readInt();
                List<int[]> allocations = new ArrayList<int[]>(auCount);
                for (int j = 0; j < auCount; j++) {
                    allocations.add(new int[] { in.readInt(), in.readInt() });
                }
                directory.files.put(path, new FileEntry(number, path, type, size, allocations));
            }
            return directory;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Writes the directory, with the next generation, on every disk. */
    void writeDirectory(Directory directory) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(directory.nextFileNumber);
        out.writeInt(directory.files.size());
        for (FileEntry entry : directory.files.values()) {
            out.writeInt(entry.number);
            out.writeUTF(entry.path);
            out.writeUTF(entry.type.name());
            out.writeLong(entry.size);
            out.writeInt(entry.allocations.size());
            for (int[] allocation : entry.allocations) {
                out.writeInt(allocation[0]);
                out.writeInt(allocation[1]);
            }
        }
        out.flush();
        byte[] payload = bytes.toByteArray();
        if (payload.length > maxDirectorySize()) {
            throw new IllegalStateException("the directory of disk group " + name + " is full");
        }
        CRC32 checksum = new CRC32();
        checksum.update(payload);
        ByteBuffer buffer = ByteBuffer.allocate(DIRECTORY_HEADER_SIZE + payload.length);
        buffer.put(DIRECTORY_MAGIC);
        buffer.putLong(directory.generation + 1);
        buffer.putInt(payload.length);
        buffer.putInt((int) checksum.getValue());
        buffer.put(payload);
        for (DiskDiscovery.Disk disk : disks) {
            try (FileChannel channel = FileChannel.open(disk.getDevice().toPath(), StandardOpenOption.WRITE)) {
                buffer.rewind();
                writeFully(channel, buffer, ASMDiskHeader.BLOCK_SIZE);
                channel.force(true);
            }
        }
        directory.generation++;
    }

    private int maxDirectorySize() {
        return auSize - ASMDiskHeader.BLOCK_SIZE - DIRECTORY_HEADER_SIZE;
    }

    /* ------------------------------------------------------------------------------------------------------------
     * Files
     */

    /** @return the file's content; the caller closes the stream */
    InputStream open(FileEntry entry) {
        return new EntryInputStream(entry);
    }

    /**
     * Writes a file, replacing the content of the file at that path if there is one (it keeps its number and as much
     * of its AUs as its new size needs). The caller writes the directory afterwards.
     */
    FileEntry write(Directory directory, String path, OracleFileType type, long size, InputStream content)
            throws IOException {
        checkPath(directory, path);
        FileEntry existing = directory.files.get(path);
        long needed = (size + auSize - 1) / auSize;
        List<int[]> allocations = new ArrayList<int[]>();
        if (existing != null) {
            allocations.addAll(existing.allocations.subList(0, (int) Math.min(needed, existing.allocations.size())));
        }
        int number = existing != null ? existing.number : directory.nextFileNumber;
        boolean[][] used = usage(directory, existing, allocations);
        int[] cursors = new int[disks.size()];
        while (allocations.size() < needed) {
            allocations.add(allocate(used, cursors, number + allocations.size()));
        }

        FileChannel[] channels = new FileChannel[disks.size()];
        try {
            byte[] buffer = new byte[auSize];
            for (int i = 0; i < allocations.size(); i++) {
                int length = (int) Math.min(auSize, size - (long) i * auSize);
                int read = 0;
                while (read < length) {
                    int n = content.read(buffer, read, length - read);
                    if (n < 0) {
                        throw new IOException("the content of " + path + " ended before " + size + " bytes");
                    }
                    read += n;
                }
                int[] allocation = allocations.get(i);
                writeFully(channel(channels, allocation[0], StandardOpenOption.WRITE), ByteBuffer.wrap(buffer, 0, length),
                        (long) allocation[1] * auSize);
            }
            for (FileChannel channel : channels) {
                if (channel != null) {
                    channel.force(true);
                }
            }
        } finally {
            closeAll(channels);
        }
        if (existing == null) {
            directory.nextFileNumber++;
        }
        FileEntry entry = new FileEntry(number, path, type, size, allocations);
        directory.files.put(path, entry);
        return entry;
    }

    /** Removes the file from the directory (its AUs become free); the caller writes the directory afterwards. */
    void remove(Directory directory, String path) {
        if (directory.files.remove(path) == null) {
            throw new IllegalArgumentException("+" + name + "/" + path + " does not exist");
        }
    }

    ASMFileExtentMap extentMap(FileEntry entry) {
        List<ASMExtent> extents = new ArrayList<ASMExtent>();
        for (int i = 0; i < entry.allocations.size(); i++) {
            int[] allocation = entry.allocations.get(i);
            extents.add(new ASMExtent(allocation[0], (long) allocation[1] * auSize,
                    Math.min(auSize, entry.size - (long) i * auSize)));
        }
        return new ASMFileExtentMap(extents);
    }

    /** @return the number of free AUs and of all data AUs */
    long[] space(Directory directory) {
        boolean[][] used = usage(directory, null, Collections.<int[]> emptyList());
        long free = 0;
        long total = 0;
        for (boolean[] disk : used) {
            for (int au = 1; au < disk.length; au++) {
                total++;
                if (!disk[au]) {
                    free++;
                }
            }
        }
        return new long[] { free, total };
    }

    // a file cannot sit where a directory is, nor below a file
    private void checkPath(Directory directory, String path) {
        if (path.isEmpty()) {
            throw new IllegalArgumentException("no file name below +" + name);
        }
        for (String other : directory.files.keySet()) {
            if (other.startsWith(path + "/") || path.startsWith(other + "/")) {
                throw new IllegalArgumentException("+" + name + "/" + path + " conflicts with +" + name + "/" + other);
            }
        }
    }

    private boolean[][] usage(Directory directory, FileEntry replaced, List<int[]> kept) {
        boolean[][] used = new boolean[disks.size()][];
        for (int number = 0; number < disks.size(); number++) {
            used[number] = new boolean[(int) Math.min(disks.get(number).header.getAUCount(), Integer.MAX_VALUE)];
            used[number][0] = true;
        }
        for (FileEntry entry : directory.files.values()) {
            if (entry != replaced) {
                mark(used, entry.allocations);
            }
        }
        mark(used, kept);
        return used;
    }

    private static void mark(boolean[][] used, List<int[]> allocations) {
        for (int[] allocation : allocations) {
            used[allocation[0]][allocation[1]] = true;
        }
    }

    // stripes: the n-th AU of a file goes to disk (file number + n) mod disk count, or the next disk with room
    private int[] allocate(boolean[][] used, int[] cursors, int stripe) {
        for (int k = 0; k < used.length; k++) {
            int disk = (stripe + k) % used.length;
            while (cursors[disk] < used[disk].length && used[disk][cursors[disk]]) {
                cursors[disk]++;
            }
            if (cursors[disk] < used[disk].length) {
                used[disk][cursors[disk]] = true;
                return new int[] { disk, cursors[disk] };
            }
        }
        throw new IllegalStateException("disk group " + name + " is full");
    }

    private FileChannel channel(FileChannel[] channels, int disk, StandardOpenOption mode) throws IOException {
        if (channels[disk] == null) {
            channels[disk] = FileChannel.open(disks.get(disk).getDevice().toPath(), mode);
        }
        return channels[disk];
    }

    private static void closeAll(FileChannel[] channels) throws IOException {
        IOException failure = null;
        for (FileChannel channel : channels) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                // past the end of a disk file: the bytes were never written
                buffer.put(new byte[buffer.remaining()]);
            }
        }
    }

    private static void writeFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        long start = position - buffer.position();
        while (buffer.hasRemaining()) {
            channel.write(buffer, start + buffer.position());
        }
    }

    /** Reads a file's AUs in file order. */
    private final class EntryInputStream extends InputStream {
        private final FileEntry entry;
        private final FileChannel[] channels = new FileChannel[disks.size()];
        private long position;

        EntryInputStream(FileEntry entry) {
            this.entry = entry;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            if (position >= entry.size) {
                return -1;
            }
            int index = (int) (position / auSize);
            long within = position % auSize;
            int count = (int) Math.min(length, Math.min(auSize - within, entry.size - position));
            int[] allocation = entry.allocations.get(index);
            ByteBuffer target = ByteBuffer.wrap(buffer, offset, count).slice();
            readFully(channel(channels, allocation[0], StandardOpenOption.READ), target,
                    (long) allocation[1] * auSize + within);
            position += count;
            return count;
        }

        @Override
        public void close() throws IOException {
            closeAll(channels);
        }
    }
}
