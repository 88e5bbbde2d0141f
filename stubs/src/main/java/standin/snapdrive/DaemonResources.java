/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): how its daemon finds the host and storage
 * objects that the storage resources of a SOAP request name.
 */
package standin.snapdrive;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.soltevo.snapdrive.common.v_1.ResourceType;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;

import standin.snapdrive.State.FileSystem;
import standin.snapdrive.State.Lun;

/**
 * Resolves {@link SDStorageResource}s against the state. Resource names: a file's or file system's absolute path
 * ({@code SD_FILE}, {@code SD_FILE_SYSTEM}), a host volume ({@code /dev/mapper/<vg>-<lv>}), a volume group's name
 * ({@code SD_DISK_GROUP}), a LUN path {@code <system>:/vol/<volume>/<lun>} ({@code SD_STORAGE_LUN_PATH}) or a LUN's
 * host device ({@code SD_BASE_DEVICE}).
 */
final class DaemonResources {

    /** A resource that names nothing SnapDrive manages on this host. */
    static final class NoHostEntity extends RuntimeException {
        private static final long serialVersionUID = 1L;

        NoHostEntity(String message) {
            super(message);
        }
    }

    private DaemonResources() {
    }

    static String describe(SDStorageResource resource) {
        return resource == null ? "(none)" : resource.getResourceType() + " " + resource.getResourceName();
    }

    /**
     * @return the file systems of the layout a resource stands for (empty for a LUN without file system)
     * @throws NoHostEntity when the resource names nothing SnapDrive manages
     */
    static List<FileSystem> fileSystems(Operations ops, SDStorageResource resource) {
        State state = ops.getState();
        String name = resource == null ? null : resource.getResourceName();
        if (name == null || name.isEmpty() || resource.getResourceType() == null) {
            throw new NoHostEntity("storage resource " + describe(resource) + " has no type or no name");
        }
        List<FileSystem> result = new ArrayList<FileSystem>();
        switch (resource.getResourceType()) {
            case SD_FILE: {
                FileSystem fs = ops.findFileSystemHolding(State.normalizeMountpoint(name));
                if (fs != null) {
                    result.add(fs);
                }
                break;
            }
            case SD_FILE_SYSTEM: {
                FileSystem fs = state.getFileSystem(name);
                if (fs != null) {
                    result.add(fs);
                }
                break;
            }
            case SD_HOST_VOLUME: {
                FileSystem fs = state.getFileSystemByHostVolume(name);
                if (fs != null) {
                    result.add(fs);
                }
                break;
            }
            case SD_DISK_GROUP:
                result.addAll(state.getFileSystemsInVolumeGroup(name));
                break;
            case SD_STORAGE_LUN_PATH:
            case SD_BASE_DEVICE:
                for (Lun lun : luns(ops, resource)) {
                    result.addAll(state.getFileSystemsOn(lun));
                }
                return result;
            default:
                break;
        }
        if (result.isEmpty()) {
            throw new NoHostEntity(noEntity(resource));
        }
        return result;
    }

    /**
     * @return the LUNs a resource stands on
     * @throws NoHostEntity when the resource names nothing SnapDrive manages
     */
    static Set<Lun> luns(Operations ops, SDStorageResource resource) {
        State state = ops.getState();
        Set<Lun> result = new LinkedHashSet<Lun>();
        ResourceType type = resource == null ? null : resource.getResourceType();
        if (type == ResourceType.SD_STORAGE_LUN_PATH || type == ResourceType.SD_BASE_DEVICE) {
            String name = resource.getResourceName();
            Lun lun = name == null ? null
                    : type == ResourceType.SD_STORAGE_LUN_PATH ? state.getLun(name) : state.getLunByDevice(name);
            if (lun == null) {
                throw new NoHostEntity(noEntity(resource));
            }
            result.add(lun);
            return result;
        }
        for (FileSystem fs : fileSystems(ops, resource)) {
            Lun lun = state.getLun(fs.getSystem(), fs.getVolume(), fs.getLun());
            if (lun != null) {
                result.add(lun);
            }
        }
        if (result.isEmpty()) {
            throw new NoHostEntity(noEntity(resource));
        }
        return result;
    }

    private static String noEntity(SDStorageResource resource) {
        return "storage resource " + describe(resource) + " is not managed by SnapDrive on this host";
    }
}
