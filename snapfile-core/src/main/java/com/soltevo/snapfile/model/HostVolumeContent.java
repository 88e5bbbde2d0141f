/*
 * Says whether host volume content is data or metadata, and whether that content can be reverted
 * together with its volume group.
 */
package com.soltevo.snapfile.model;

public enum HostVolumeContent { 
    DATA(false), 
    METADATA(true);

    private final boolean canBeRevertedWithVolumeGroup;

    HostVolumeContent(boolean canBeRevertedWithVolumeGroup) {
        this.canBeRevertedWithVolumeGroup = canBeRevertedWithVolumeGroup;
    }

    public boolean canBeRevertedWithVolumeGroup() {
        return canBeRevertedWithVolumeGroup;
    }
}
