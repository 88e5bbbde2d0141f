/*
 * Volume-level requirement holding the names of LUNs reported inconsistent on a volume, kept as
 * the parent's element set. The description switches between two messages. When names are present
 * it lists them; otherwise it reports the check as skipped and names only the volume. Equality and
 * hashing come from the parent, plus a type check.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class InconsistentLunsVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {
    public static final String TYPE = "InconsistentLuns";

    public InconsistentLunsVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public InconsistentLunsVolumeRestoreMechanismRequirement(final StorageComponentInfo volume,
            final boolean overridable, final Set<String> lunNames) {
        super(volume, overridable, lunNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // For example, the set {lun1, lun2} selects the message listing both names. An empty or
        // null set selects the skipped message, whose only argument is the volume identifier.
        if (wasCheckPerformed()) {
            return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_INCONSISTENT_LUNS,
                    new Object[] { getVolume().getAbsoluteIdentifier(), getLunNames() });
        } else {
            return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_INCONSISTENT_LUNS_SKIPPED,
                    new Object[] { getVolume().getAbsoluteIdentifier() });
        }
    }

    // a missing or empty set of LUN names is reported as a skipped check
    private boolean wasCheckPerformed() {
        return getLunNames() != null && !getLunNames().isEmpty();
    }

    public Set<String> getLunNames() {
        // LUN names are the parent's generic element set, not a separate field.
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Objects outside this class and its subclasses are rejected before the parent compares
        // volume and elements.
        return obj instanceof InconsistentLunsVolumeRestoreMechanismRequirement && super.equals(obj);
    }
}
