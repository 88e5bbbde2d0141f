/*
 * Reports a failed volume restore with a fixed localized message, carrying the
 * RestoreMechanismRequirement values that were not met.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SnapDriveVolumeRestoreException extends SnapDriveException
{
    private final Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements;

    public SnapDriveVolumeRestoreException(Set<RestoreMechanismRequirement> unsatisfiedRestoreMechanismRequirements)
    {
        super(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_VOLUME_RESTORE_ERROR));
        // The copy means later changes to the caller's set are not seen, the getter's set cannot
        // be modified, and a null argument fails in HashSet.
        this.unsatisfiedRestoreMechanismRequirements = Collections.unmodifiableSet(new HashSet<RestoreMechanismRequirement>(unsatisfiedRestoreMechanismRequirements));
    }

    public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements()
    {
        return unsatisfiedRestoreMechanismRequirements;
    }

}
