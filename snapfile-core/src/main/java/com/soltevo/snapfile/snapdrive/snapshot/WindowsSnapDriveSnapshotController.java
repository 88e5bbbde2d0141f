/*
 * Windows variant of the snapshot controller that allows a restore only when no volume-based
 * restore is requested. For any other request it reports that volume restore is unavailable and
 * does not restore.
 */
package com.soltevo.snapfile.snapdrive.snapshot;

import com.soltevo.snapdrive.snapshot.v_1_1.VolumeBasedRestore;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.VolumeRestoreNotAvailableRestoreMechanismRequirement;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.SnapPoint;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class WindowsSnapDriveSnapshotController extends SnapDriveSnapshotController {

    protected Set<RestoreMechanismRequirement> restore(final Map<SnapDriveOperable, SnapPoint> selections, final VolumeBasedRestore volumeBasedRestore) {
        
        // Only NONE reaches the parent's restore; every other VolumeBasedRestore value returns one
        // requirement without calling super.
        switch (volumeBasedRestore) {
            case NONE:
                return super.restore(selections, volumeBasedRestore);
            default:
                return Collections.<RestoreMechanismRequirement>singleton(new VolumeRestoreNotAvailableRestoreMechanismRequirement());
        }
    }
}
