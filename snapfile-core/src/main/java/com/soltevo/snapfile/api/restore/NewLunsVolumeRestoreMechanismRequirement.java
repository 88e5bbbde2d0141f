/*
 * Represents a volume-restore requirement whose inherited element set holds LUN names. It reports
 * itself through one of two localized messages, depending on whether those names are present. An
 * empty or null name set stands for a skipped check, so this one type covers both outcomes.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class NewLunsVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {

    public static final String TYPE = "NewLuns";

    public NewLunsVolumeRestoreMechanismRequirement() {
    }

    public NewLunsVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable,
            Set<String> lunNames) {
        super(volume, overridable, lunNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Example: with names {lunA}, the volume identifier and the set go to the full message
        // key. With an empty set, only the identifier is passed, to the skipped-check key.
        if (wasCheckPerformed()) {
            return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_NEWER_LUNS,
                    new Object[] { getVolume().getAbsoluteIdentifier(), getLunNames() });
        } else {
            return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_NEWER_LUNS_SKIPPED,
                    new Object[] { getVolume().getAbsoluteIdentifier() });
        }
    }

    /**
     * A null or empty set of LUN names means the LUN check was skipped.
     */
    private boolean wasCheckPerformed() {
        return (getLunNames() != null && !getLunNames().isEmpty());
    }

    public Set<String> getLunNames() {
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Requires the other object to be of this type, so sibling requirements holding equal sets
        // never compare equal.
        return obj instanceof NewLunsVolumeRestoreMechanismRequirement && super.equals(obj);
    }

}
