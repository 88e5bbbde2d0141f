/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.File;
import java.util.Objects;

/**
 * A binding of a raw (character) device to the disk or partition it gives access to.
 */
public class RawDeviceMapping {

    private final File rawDevice;
    private final File disk;

    public RawDeviceMapping(File rawDevice, File disk) {
        this.rawDevice = rawDevice;
        this.disk = disk;
    }

    public File getRawDevice() {
        return rawDevice;
    }

    public File getDisk() {
        return disk;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RawDeviceMapping)) {
            return false;
        }
        RawDeviceMapping other = (RawDeviceMapping) obj;
        return Objects.equals(rawDevice, other.rawDevice) && Objects.equals(disk, other.disk);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rawDevice, disk);
    }

    @Override
    public String toString() {
        return rawDevice + " -> " + disk;
    }
}
