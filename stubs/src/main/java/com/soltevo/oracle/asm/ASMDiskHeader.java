/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The header block at the start of a stand-in ASM disk (a disk file or device). Layout, big-endian:
 * <pre>
 * 0x00  8 bytes  magic "ASMSTDSK"
 * 0x08  int      format version (1)
 * 0x0C  int      disk number within the disk group
 * 0x10  int      number of disks in the disk group
 * 0x14  int      allocation unit size in bytes
 * 0x18  long     number of allocation units on the disk
 * 0x28  32 bytes disk name (ASCII, NUL padded)
 * 0x48  32 bytes disk-group name (ASCII, NUL padded)
 * </pre>
 * The rest of the first allocation unit holds a copy of the disk group's directory (see {@code StandInDiskGroup}).
 */
public class ASMDiskHeader {

    static final int BLOCK_SIZE = 4096;
    static final int NAME_LENGTH = 30;

    private static final byte[] MAGIC = "ASMSTDSK".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    private static final int DISK_NAME_OFFSET = 0x28;
    private static final int DISK_GROUP_NAME_OFFSET = 0x48;
    private static final int NAME_FIELD_LENGTH = 32;
    private static final Pattern NAME_PATTERN = Pattern.compile("[A-Z][A-Z0-9_$#]{0," + (NAME_LENGTH - 1) + "}");

    private final File disk;

    private int diskNumber;
    private int diskCount;
    private int auSize;
    private long auCount;
    private String diskName;
    private String diskGroupName;

    public ASMDiskHeader(File disk) {
        this.disk = disk;
    }

    /**
     * Writes the disk-group name into the header: the disk then belongs to the disk group of that name (as kfed
     * does when a cloned disk group is renamed).
     */
    public void writeDiskGroupName(String name) {
        String diskGroup = checkName(name);
        if (!read()) {
            throw new IllegalStateException(disk + " is not an ASM disk");
        }
        try (FileChannel channel = FileChannel.open(disk.toPath(), StandardOpenOption.WRITE)) {
            write(channel, DISK_GROUP_NAME_OFFSET, nameField(diskGroup));
            channel.force(true);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write the header of " + disk, e);
        }
        this.diskGroupName = diskGroup;
    }

    /**
     * Reads the header.
     *
     * @return false if the file is not a stand-in ASM disk (too short, unreadable or no magic)
     */
    boolean read() {
        ByteBuffer block = ByteBuffer.allocate(BLOCK_SIZE);
        try (FileChannel channel = FileChannel.open(disk.toPath(), StandardOpenOption.READ)) {
            while (block.hasRemaining()) {
                if (channel.read(block, block.position()) < 0) {
                    return false;
                }
            }
        } catch (IOException | SecurityException e) {
            return false;
        }
        byte[] magic = new byte[MAGIC.length];
        block.get(0, magic);
        if (!Arrays.equals(magic, MAGIC) || block.getInt(0x08) != VERSION) {
            return false;
        }
        diskNumber = block.getInt(0x0C);
        diskCount = block.getInt(0x10);
        auSize = block.getInt(0x14);
        auCount = block.getLong(0x18);
        diskName = readName(block, DISK_NAME_OFFSET);
        diskGroupName = readName(block, DISK_GROUP_NAME_OFFSET);
        return true;
    }

    /** Writes a new header; the caller writes the directory. */
    void format(int number, int count, int allocationUnitSize, long allocationUnits, String name, String group) {
        ByteBuffer block = ByteBuffer.allocate(BLOCK_SIZE);
        block.put(MAGIC);
        block.putInt(0x08, VERSION);
        block.putInt(0x0C, number);
        block.putInt(0x10, count);
        block.putInt(0x14, allocationUnitSize);
        block.putLong(0x18, allocationUnits);
        block.position(DISK_NAME_OFFSET);
        block.put(nameField(checkName(name)));
        block.position(DISK_GROUP_NAME_OFFSET);
        block.put(nameField(checkName(group)));
        try (FileChannel channel = FileChannel.open(disk.toPath(), StandardOpenOption.WRITE)) {
            write(channel, 0, block.array());
            channel.force(true);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write the header of " + disk, e);
        }
        diskNumber = number;
        diskCount = count;
        auSize = allocationUnitSize;
        auCount = allocationUnits;
        diskName = name;
        diskGroupName = group;
    }

    /** Erases the header block: the disk no longer belongs to a disk group. */
    void erase() {
        try (FileChannel channel = FileChannel.open(disk.toPath(), StandardOpenOption.WRITE)) {
            write(channel, 0, new byte[BLOCK_SIZE]);
            channel.force(true);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot erase the header of " + disk, e);
        }
    }

    static String checkName(String name) {
        String upper = name == null ? "" : name.trim().toUpperCase(Locale.ROOT);
        if (!NAME_PATTERN.matcher(upper).matches()) {
            throw new IllegalArgumentException("invalid ASM name (a letter, then up to " + (NAME_LENGTH - 1)
                    + " letters, digits, _, $ or #): " + name);
        }
        return upper;
    }

    private static byte[] nameField(String name) {
        byte[] field = new byte[NAME_FIELD_LENGTH];
        byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, field, 0, bytes.length);
        return field;
    }

    private static String readName(ByteBuffer block, int offset) {
        byte[] field = new byte[NAME_FIELD_LENGTH];
        block.get(offset, field);
        int length = 0;
        while (length < field.length && field[length] != 0) {
            length++;
        }
        return new String(field, 0, length, StandardCharsets.US_ASCII);
    }

    private static void write(FileChannel channel, long position, byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            channel.write(buffer, position + buffer.position());
        }
    }

    File getDisk() {
        return disk;
    }

    int getDiskNumber() {
        return diskNumber;
    }

    int getDiskCount() {
        return diskCount;
    }

    int getAUSize() {
        return auSize;
    }

    long getAUCount() {
        return auCount;
    }

    String getDiskName() {
        return diskName;
    }

    String getDiskGroupName() {
        return diskGroupName;
    }
}
