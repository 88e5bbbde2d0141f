/*
 * Turns a SnapDriveOperable into the option pair naming it on the SnapDrive command line: "-lun"
 * with the LUN path, "-fs" with the mountpoint path, "-hostvol" with the volume's identifier, or
 * "-vg" with the group name. The constructor registers one Transformer per supported class, and
 * translateToFileSpec picks the first registered class the object is an instance of. An object
 * matching none throws IllegalArgumentException.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.SnapDriveOperable;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class FileSpecTranslator {

    /**
     * Matching uses isInstance, so subclasses of a key match too; if an object fits two keys,
     * HashMap iteration order decides which option is produced.
     */
    private Map<Class<? extends SnapDriveOperable>, Transformer<SnapDriveOperable, String[]> > snapDriveOperableToCommandLineOptionMap =
        new HashMap<Class<? extends SnapDriveOperable>, Transformer<SnapDriveOperable, String[]> >();

    FileSpecTranslator() {
        snapDriveOperableToCommandLineOptionMap.put(BaseDevice.class, new Transformer<SnapDriveOperable, String[]>() {
            public String[] transform(SnapDriveOperable snapDriveOperable) {
                BaseDevice baseDevice = (BaseDevice) snapDriveOperable;
                // A BaseDevice becomes "-lun" followed by its LUN's absolute path.
                return new String[] { "-lun", baseDevice.getLUN().getAbsolutePath() };
            }
        });
        snapDriveOperableToCommandLineOptionMap.put(HostMountedFileSystem.class, new Transformer<SnapDriveOperable, String[]>() {
            public String[] transform(SnapDriveOperable snapDriveOperable) {
                HostMountedFileSystem hostMountedFileSystem = (HostMountedFileSystem) snapDriveOperable;
                // getAbsolutePath resolves a relative mountpoint against the process's working
                // directory.
                return new String[] { "-fs", hostMountedFileSystem.getMountpoint().getAbsolutePath() };
            }
        });
        snapDriveOperableToCommandLineOptionMap.put(HostVolume.class, new Transformer<SnapDriveOperable, String[]>() {
            public String[] transform(SnapDriveOperable snapDriveOperable) {
                HostVolume hostVolume = (HostVolume) snapDriveOperable;
                return new String[] { "-hostvol", hostVolume.getAbsoluteIdentifier() };
            }
        });
        snapDriveOperableToCommandLineOptionMap.put(HostVolumeGroup.class, new Transformer<SnapDriveOperable, String[]>() {
            public String[] transform(SnapDriveOperable snapDriveOperable) {
                HostVolumeGroup hostVolumeGroup = (HostVolumeGroup) snapDriveOperable;
                return new String[] { "-vg", hostVolumeGroup.getName() };
            }
        });
    }

    /**
     * A null argument fails every isInstance check and so ends in the IllegalArgumentException.
     */
    public String[] translateToFileSpec(SnapDriveOperable snapDriveOperable) {
        for (Map.Entry<Class<? extends SnapDriveOperable>, Transformer<SnapDriveOperable, String[]>> entry : snapDriveOperableToCommandLineOptionMap.entrySet()) {
            if (entry.getKey().isInstance(snapDriveOperable)) {
                return entry.getValue().transform(snapDriveOperable);
            }
        }
        throw new IllegalArgumentException("Unable to translate " + snapDriveOperable + " into a SDU command line option");
    }
}
