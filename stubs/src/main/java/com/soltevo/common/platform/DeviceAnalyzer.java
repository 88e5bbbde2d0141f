/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.File;

/**
 * Tells what kind of device a path names, and relates partitions, disks and raw devices.
 */
public interface DeviceAnalyzer {

    DeviceType determineDeviceType(File file);

    int extractPartitionNumber(File partition);

    /**
     * @return the path of the whole disk that holds the given partition
     */
    String extractFullDiskPathElement(File partition);

    /**
     * @return the device of the given partition of the given disk
     */
    File deviceForPartition(File baseDevice, int partitionNumber);

    /**
     * @return the binding of the given raw device, or null when it is not bound (or raw devices are not supported)
     */
    RawDeviceMapping lookupMappingByRawDevice(File rawDevice);

    /**
     * @return a raw device bound to the given disk, or null when there is none (or raw devices are not supported)
     */
    RawDeviceMapping lookupMappingByDisk(File disk);
}
