/*
 * Volume-level requirement listing the names of several snapshots of one volume, kept as the
 * parent's element set. The constructor always sets the overridable flag to false. The description
 * pairs the volume identifier with the snapshot set.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement
        extends SetVolumeRestoreMechanismRequirement<String> {
    public static final String TYPE = "MultipleSnapshots";

    public MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement(final StorageComponentInfo volume,
            final Set<String> snapshotNames) {
        // This constructor takes no overridable argument, so every instance it builds is not
        // overridable.
        super(volume, false /* cannot be overriden */, snapshotNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_MULTIPLE_SNAPHOTS_OF_SAME_VOLUME,
                new Object[] { getVolume().getAbsoluteIdentifier(), getSnapshotNames() });
    }

    public Set<String> getSnapshotNames() {
        // Snapshot names are read from the parent's generic element set.
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Rejects objects outside this class and its subclasses, then defers to the parent's
        // comparison.
        return obj instanceof MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement && super.equals(obj);
    }
}
