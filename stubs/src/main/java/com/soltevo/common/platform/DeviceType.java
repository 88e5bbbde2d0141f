/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

/**
 * What kind of file a path names, as far as storage is concerned.
 */
public enum DeviceType {
    /** A partition of a disk. */
    PARTITION,
    /** A whole disk (block device that is not a partition). */
    BASE_DEVICE,
    /** A character device bound to a block device for unbuffered access. */
    RAW_DEVICE,
    /** Anything else: a regular file, a directory, another kind of device, or nothing at all. */
    NON_DEVICE
}
