/*
 * Resolves, from a restore specification, the alternate location for a file or raw device. A file
 * is first matched by path against the file mappings, then through its file system against the
 * mount-point mappings, which also need a snapshot name that occurs in the snap point. A raw
 * device is matched against the raw mappings. Each lookup returns the first match as an
 * AltLocation with absolute paths, or null when nothing matches.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RawMappingType;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.Snapshot;

import java.io.File;
import java.util.List;

class AltLocationUtils {

    private AltLocationUtils() {}

    public static AltLocation findAltLocationForFile(
            RestoreSpecification restoreSpecification,
            HostMountedFileSystemFile file,
            SnapPoint snapPoint
    ) {

        final List<FileMappingType> fileMappings = restoreSpecification.getFileMapping();
        for (FileMappingType fileMapping : fileMappings) {
            final File originalLocationFile = new File(fileMapping.getOriginalLocation().getValue());
            // Both the file as given and its canonical file are compared with the mapping's
            // original location, so a mapping written in either form matches.
            if (file.getFile().equals(originalLocationFile) || file.getCanonicalFile().equals(originalLocationFile) ) {
                // A file mapping names its location directly, so absolute and base location are
                // the same path.
                return new AltLocation(
                        getAbsolutePath(fileMapping.getAlternateLocation().getValue()),
                        getAbsolutePath(fileMapping.getAlternateLocation().getValue()),
                        fileMapping.getAlternateLocation().getUse()
                );
            }
        }

        final AltLocation alternateFileSystem = findAltLocationForFileSystem(restoreSpecification, file.getFileSystem(), snapPoint);
        if (alternateFileSystem != null) {
            // The file keeps its place below the mapped mount point, e.g. base /alt/fs and path
            // within file system data/a.txt give /alt/fs/data/a.txt as the absolute location.
            return new AltLocation(
                    new File(alternateFileSystem.getBaseAlternateLocation(), file.getPathWithinFileSystem()).getAbsolutePath(),
                    alternateFileSystem.getBaseAlternateLocation(),
                    alternateFileSystem.getUse()
            );
        }

        return null;
    }

    private static AltLocation findAltLocationForFileSystem(
            RestoreSpecification restoreSpecification,
            HostMountedFileSystem fileSystem,
            SnapPoint snapPoint
    ) {
        // Without a snap point no mount-point mapping can apply, since each one needs a snapshot
        // name to match.
        if (snapPoint != null) {
            final List<MountpointMappingType> mountpointMappings = restoreSpecification.getMountpointMapping();
            for (MountpointMappingType mountpointMapping : mountpointMappings) {
                if (fileSystem.getFile().equals(new File(mountpointMapping.getOriginalLocation().getValue()))) {

                    for (Snapshot snapshot : snapPoint.getSnapshots()) {
                        // The mapping is used only if its snapshot name matches a snapshot in this
                        // snap point; otherwise later mappings for the same mount point are still
                        // tried.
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

    public static AltLocation findAltLocationForRawDevice(
            RestoreSpecification restoreSpecification,
            RawDevice rawDevice
    ) {
        List<RawMappingType> rawMappings = restoreSpecification.getRawMapping();
        for (RawMappingType rawMapping : rawMappings) {
            if (rawDevice.getFile().equals(new File(rawMapping.getOriginalLocation().getValue()))) {
                return new AltLocation(
                        getAbsolutePath(rawMapping.getAlternateLocation().getValue()),
                        getAbsolutePath(rawMapping.getAlternateLocation().getValue()),
                        rawMapping.getAlternateLocation().getUse()
                );
            }
        }
        return null;
    }

    private static String getAbsolutePath(String value) {
        // A relative path is resolved against the process working directory.
        return new File(value).getAbsolutePath();
    }

}
