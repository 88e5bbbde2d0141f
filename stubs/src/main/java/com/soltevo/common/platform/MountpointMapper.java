/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Finds the file system that holds files.
 */
public interface MountpointMapper {

    /**
     * @return for each of the given files, the mount point of the file system that holds it
     */
    Map<File, File> map(Set<File> files);
}
