/*
 * Represents a volume-restore requirement whose inherited element set holds snapshot names. It
 * builds a localized description from the volume's absolute identifier and those names, and is a
 * JAXB-bound value type. Its equality adds a type check to the superclass comparison.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class NewClonesVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {

    public static final String TYPE = "NewClones";

    /**
     * No-argument constructor needed by JAXB to create the object before filling its fields.
     */
    public NewClonesVolumeRestoreMechanismRequirement() {
    }

    public NewClonesVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable,
            Set<String> snapshotNames) {
        super(volume, overridable, snapshotNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_NEWER_SNAPSHOTS_HAVE_VOLUME_CLONES,
                new Object[] { getVolume().getAbsoluteIdentifier(), getSnapshotNames() });
    }

    public Set<String> getSnapshotNames() {
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof check keeps a requirement of a sibling subclass, holding the same volume
        // and names, from comparing equal to this one.
        return obj instanceof NewClonesVolumeRestoreMechanismRequirement && super.equals(obj);
    }

}
