package com.soltevo.snapfile.model;

/**
 * A {@code Device} represents a device as specified by the SnapDrive host tools.
 */
public interface Device extends FileSystemStore
{
}
