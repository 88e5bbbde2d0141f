/*
 * Volume-level requirement carrying nothing beyond the volume and overridable flag that its parent
 * holds. Its description is a single message with no arguments, so the text does not name the
 * volume.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MinimumSnapDriveVolumeRestoreMechanismRequirement extends VolumeRestoreMechanismRequirement {
    public static final String TYPE = "MinimumSnapDrive";

    public MinimumSnapDriveVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public MinimumSnapDriveVolumeRestoreMechanismRequirement(final StorageComponentInfo volume,
            final boolean overridable) {
        super(volume, overridable);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // No argument is passed, so every instance yields the same text whatever its volume.
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_MINIMUM_SNAPDRIVE);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Limits equality to this class and its subclasses; the parent decides the rest.
        return obj instanceof MinimumSnapDriveVolumeRestoreMechanismRequirement && super.equals(obj);
    }
}
