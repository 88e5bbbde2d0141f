/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The partitions of a disk, as read from its MBR or GPT partition table.
 */
public class PartitionTable {

    private final String type;
    private final List<Partition> partitions;

    public PartitionTable(String type, List<Partition> partitions) {
        this.type = type;
        this.partitions = Collections.unmodifiableList(new ArrayList<Partition>(partitions));
    }

    /**
     * @return the partition with the given number, or null
     */
    public Partition findPartition(int number) {
        for (Partition partition : partitions) {
            if (partition.getNumber() == number) {
                return partition;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return type + " " + partitions;
    }
}
