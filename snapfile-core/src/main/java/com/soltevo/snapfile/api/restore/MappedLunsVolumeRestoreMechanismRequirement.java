/*
 * Volume-level requirement listing the LUN names mapped on a volume, held as the parent's element
 * set. The description pairs the volume's absolute identifier with that set. Equality and hashing
 * are the parent's, with a type check added.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class MappedLunsVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {
    public static final String TYPE = "MappedLuns";

    public MappedLunsVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public MappedLunsVolumeRestoreMechanismRequirement(final StorageComponentInfo volume, final boolean overridable,
            final Set<String> lunNames) {
        super(volume, overridable, lunNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_MAPPED_LUNS,
                new Object[] { getVolume().getAbsoluteIdentifier(), getLunNames() });
    }

    public Set<String> getLunNames() {
        // Reads the parent's element set; no field of this class stores the names.
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // The type check rejects other classes before the parent's comparison runs.
        return obj instanceof MappedLunsVolumeRestoreMechanismRequirement && super.equals(obj);
    }
}
