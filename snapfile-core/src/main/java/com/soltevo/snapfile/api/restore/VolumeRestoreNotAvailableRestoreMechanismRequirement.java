package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Indicates the volume restoration mechanism we leverage is not available.
 * In most cases, this could be because a specific vendor directive has
 * disabled this mechanism or because we desired the system attempt a
 * more tuned restore mechanism first.
 * 
 * This requirement is very similar to a scenario where a user simply does
 * not have a turned on license.
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class VolumeRestoreNotAvailableRestoreMechanismRequirement extends RestoreMechanismRequirement {

    /**
     * This is the value getType reports for this requirement.
     */
    public static final String TYPE = "VolumeRestoreNotAvailable";

    public VolumeRestoreNotAvailableRestoreMechanismRequirement() {
        // just here for JAX-B
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage( MsgKey.RESTORE_REQUIREMENT_VOLUME_RESTORE_NOT_AVAILABLE );
    }

    @Override
    public RestoreMechanism getRequiredBy() {
        return RestoreMechanism.VolumeRestore;
    }

    @Override
    public boolean isOverridable() {
        // This requirement can never be overridden, unlike the volume requirements whose
        // overridable flag is set per instance.
        return false;
    }

    @Override
    public int hashCode() {
        // Every instance equals every other instance, so a constant hash is the only value that
        // stays consistent with equals.
        return 1;
    }

    @Override
    public boolean equals( final Object obj ) {
        // The check uses instanceof, so a subclass instance would also compare equal.
        return obj instanceof VolumeRestoreNotAvailableRestoreMechanismRequirement;
    }

}
