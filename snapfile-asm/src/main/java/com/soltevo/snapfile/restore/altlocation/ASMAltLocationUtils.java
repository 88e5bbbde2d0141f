package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Snapshot;

import java.util.List;

/**
 * Utilities for working with RestoreSpecification objects to find alternate locations for ASM files
 * or file systems.
 */
class ASMAltLocationUtils {

  private ASMAltLocationUtils() {
  }


  /**
   * An explicit file mapping takes precedence over a mount point mapping of the parent file
   * system. The first matching file mapping wins, and null means neither kind of mapping applies
   * to this file.
   */
  public static AltLocation findAltLocationForAsmFile(RestoreSpecification restoreSpecification, ASMFileSystemFile file, SnapPoint snapPoint) {

    // First look for a specific file mapping.
    List<FileMappingType> fileMappings = restoreSpecification.getFileMapping();
    for (FileMappingType fileMapping : fileMappings) {
      // The mapping's original location is compared as an ASMFile, not as a raw string.
      if (file.getASMFile().equals(new ASMFile(fileMapping.getOriginalLocation().getValue()))) {
        // The mapping names the file itself, so the absolute and base locations are the same
        // normalised path.
        return new AltLocation(
                getAbsolutePath(fileMapping.getAlternateLocation().getValue()),
                getAbsolutePath(fileMapping.getAlternateLocation().getValue()),
                fileMapping.getAlternateLocation().getUse()
        );
      }
    }

    // Then the alternate location is implied by an alternate location for its parent file system.
    AltLocation alternateFileSystem = findAltLocationForAsmFileSystem(restoreSpecification, file.getFileSystem(), snapPoint);

    if (alternateFileSystem != null) {
      // The file's path within its file system is appended to the mapped file system's base
      // location. The base stays the file system location, which callers check for existence.
      return new AltLocation(
              new ASMFile(new ASMFile(alternateFileSystem.getBaseAlternateLocation()),
              file.getPathWithinFileSystem()).getAbsolutePath(),
              alternateFileSystem.getBaseAlternateLocation(),
              alternateFileSystem.getUse()
      );
    }

    // We are unable to find an alternate location for this file.
    return null;
  }

  /**
   * This method tries to find an alternate location to place the file system restored
   * to if it should be restored to an alternate location using its {@link SnapPoint}
   * required to find the {@link MountpointMappingType} for the {@link com.soltevo.snapfile.model.Snapshot}
   * in a given {@link SnapPoint}
   *
   * @param restoreSpecification specification for this restore operation
   * @param fileSystem           file system to be restored
   * @param snapPoint            snap point containing the snapshots to be restored
   * @return alternate location for the {@link ASMFileSystem} to be restored to
   */
  private static AltLocation findAltLocationForAsmFileSystem(RestoreSpecification restoreSpecification, ASMFileSystem fileSystem, SnapPoint snapPoint) {

    // Without a snap point no snapshot name can match, so mount point mappings never apply and
    // null is returned.
    if (snapPoint != null) {
      List<MountpointMappingType> mountpointMappings = restoreSpecification.getMountpointMapping();
      for (MountpointMappingType mountpointMapping : mountpointMappings) {
        if (fileSystem.getASMFile().equals(new ASMFile(mountpointMapping.getOriginalLocation().getValue()))) {
          // A mount point mapping counts only when its snap name equals the name of a snapshot in
          // this snap point. The first such mapping wins.
          for (Snapshot snapshot : snapPoint.getSnapshots()) {
            if (snapshot.getName().equals(mountpointMapping.getSnapname().getValue())) {
              return new AltLocation(
                      getAbsolutePath(mountpointMapping.getAlternateLocation().getValue()),
                      getAbsolutePath(mountpointMapping.getAlternateLocation().getValue()),
                      mountpointMapping.getAlternateLocation().getUse()
              );
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Normalises a mapping value through ASMFile so that locations compare and print consistently.
   */
  private static String getAbsolutePath(String value) {
    return new ASMFile(value).getAbsolutePath();
  }
}
