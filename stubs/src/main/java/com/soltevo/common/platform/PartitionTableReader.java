/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Reads an MBR partition table (primary partitions numbered 1 to 4, logical ones from 5 on) or, behind a protective
 * MBR, a GPT (partition n is entry n of the array), the way Linux numbers them.
 */
final class PartitionTableReader {

    private static final int MBR_ENTRIES_OFFSET = 446;
    private static final int MBR_SIGNATURE_OFFSET = 510;
    private static final int GPT_PROTECTIVE = 0xEE;
    private static final long GPT_SIGNATURE = 0x5452415020494645L; // "EFI PART", little endian
    private static final int MAX_LOGICAL_PARTITIONS = 256;

    private PartitionTableReader() {
    }

    /**
     * @param sectorSize the logical block size of the device, in which MBR and GPT addresses are counted
     */
    static PartitionTable read(Path device, int sectorSize) throws IOException {
        try (FileChannel channel = FileChannel.open(device, StandardOpenOption.READ)) {
            ByteBuffer mbr = readAt(channel, 0, 512);
            if ((mbr.getShort(MBR_SIGNATURE_OFFSET) & 0xFFFF) != 0xAA55) {
                throw new IOException(device + " has no partition table (no MBR signature)");
            }
            for (int i = 0; i < 4; i++) {
                if ((mbr.get(MBR_ENTRIES_OFFSET + 16 * i + 4) & 0xFF) == GPT_PROTECTIVE) {
                    return readGpt(channel, device, sectorSize);
                }
            }
            return readMbr(channel, mbr, sectorSize);
        }
    }

    private static PartitionTable readMbr(FileChannel channel, ByteBuffer mbr, int sectorSize) throws IOException {
        List<Partition> partitions = new ArrayList<Partition>();
        for (int i = 0; i < 4; i++) {
            int entry = MBR_ENTRIES_OFFSET + 16 * i;
            int type = mbr.get(entry + 4) & 0xFF;
            long startSector = mbr.getInt(entry + 8) & 0xFFFFFFFFL;
            long sectors = mbr.getInt(entry + 12) & 0xFFFFFFFFL;
            if (type == 0 || sectors == 0) {
                continue;
            }
            partitions.add(new Partition(i + 1, startSector * sectorSize, sectors * sectorSize));
            if (isExtended(type)) {
                readLogicalPartitions(channel, startSector, sectorSize, partitions);
            }
        }
        return new PartitionTable("mbr", partitions);
    }

    /**
     * Follows the chain of extended boot records; each holds one logical partition (relative to itself) and a link
     * to the next record (relative to the start of the extended partition).
     */
    private static void readLogicalPartitions(FileChannel channel, long extendedStart, int sectorSize,
            List<Partition> partitions) throws IOException {
        long ebrSector = extendedStart;
        for (int number = 5; number < 5 + MAX_LOGICAL_PARTITIONS; number++) {
            ByteBuffer ebr = readAt(channel, ebrSector * sectorSize, 512);
            if ((ebr.getShort(MBR_SIGNATURE_OFFSET) & 0xFFFF) != 0xAA55) {
                return;
            }
            int type = ebr.get(MBR_ENTRIES_OFFSET + 4) & 0xFF;
            long start = ebr.getInt(MBR_ENTRIES_OFFSET + 8) & 0xFFFFFFFFL;
            long sectors = ebr.getInt(MBR_ENTRIES_OFFSET + 12) & 0xFFFFFFFFL;
            if (type != 0 && sectors != 0) {
                partitions.add(new Partition(number, (ebrSector + start) * sectorSize, sectors * sectorSize));
            }
            int nextType = ebr.get(MBR_ENTRIES_OFFSET + 16 + 4) & 0xFF;
            long next = ebr.getInt(MBR_ENTRIES_OFFSET + 16 + 8) & 0xFFFFFFFFL;
            if (!isExtended(nextType) || next == 0) {
                return;
            }
            ebrSector = extendedStart + next;
        }
    }

    private static boolean isExtended(int type) {
        return type == 0x05 || type == 0x0F || type == 0x85;
    }

    private static PartitionTable readGpt(FileChannel channel, Path device, int sectorSize) throws IOException {
        // the header is in logical block 1; try the other usual block size when the device's one does not fit
        int[] candidates = sectorSize == 4096 ? new int[] { 4096, 512 } : new int[] { sectorSize, 4096 };
        for (int blockSize : candidates) {
            ByteBuffer header;
            try {
                header = readAt(channel, blockSize, 512);
            } catch (EOFException e) {
                continue;
            }
            if (header.getLong(0) == GPT_SIGNATURE) {
                return readGpt(channel, device, header, blockSize);
            }
        }
        throw new IOException(device + " has a protective MBR but no GPT header");
    }

    private static PartitionTable readGpt(FileChannel channel, Path device, ByteBuffer header, int blockSize)
            throws IOException {
        int headerSize = header.getInt(12);
        if (headerSize < 92 || headerSize > 512) {
            throw new IOException(device + ": bad GPT header size " + headerSize);
        }
        int headerCrc = header.getInt(16);
        ByteBuffer check = ByteBuffer.allocate(headerSize).order(ByteOrder.LITTLE_ENDIAN);
        check.put(header.array(), 0, headerSize).putInt(16, 0);
        if (crc32(check.array()) != headerCrc) {
            throw new IOException(device + ": GPT header checksum mismatch");
        }
        long entriesLba = header.getLong(72);
        int entryCount = header.getInt(80);
        int entrySize = header.getInt(84);
        int entriesCrc = header.getInt(88);
        if (entryCount < 0 || entryCount > 16384 || entrySize < 128 || entrySize > 4096) {
            throw new IOException(device + ": bad GPT entry array (" + entryCount + " entries of " + entrySize + " bytes)");
        }
        ByteBuffer entries = readAt(channel, entriesLba * blockSize, entryCount * entrySize);
        if (crc32(entries.array()) != entriesCrc) {
            throw new IOException(device + ": GPT partition entry checksum mismatch");
        }
        List<Partition> partitions = new ArrayList<Partition>();
        for (int i = 0; i < entryCount; i++) {
            int entry = i * entrySize;
            if (entries.getLong(entry) == 0 && entries.getLong(entry + 8) == 0) {
                continue; // unused entry: the type GUID is zero
            }
            long firstLba = entries.getLong(entry + 32);
            long lastLba = entries.getLong(entry + 40);
            partitions.add(new Partition(i + 1, firstLba * blockSize, (lastLba - firstLba + 1) * blockSize));
        }
        return new PartitionTable("gpt", partitions);
    }

    private static int crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return (int) crc.getValue();
    }

    private static ByteBuffer readAt(FileChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException("end of device at byte " + (position + buffer.position()));
            }
        }
        buffer.flip();
        return buffer;
    }
}
