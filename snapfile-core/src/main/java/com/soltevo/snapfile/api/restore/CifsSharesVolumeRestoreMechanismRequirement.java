/*
 * Volume-level restore requirement listing CIFS share names on a volume, kept as the element set
 * of its parent class. The description pairs the volume's absolute identifier with the share set.
 * Equality and hashing come from the parent, plus a type check.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class CifsSharesVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {
    public static final String TYPE = "CifsShares";

    public CifsSharesVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public CifsSharesVolumeRestoreMechanismRequirement(final StorageComponentInfo volume, final boolean overridable,
            final Set<String> shareNames) {
        super(volume, overridable, shareNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_CIFS_SHARES,
                new Object[] { getVolume().getAbsoluteIdentifier(), getShareNames() });
    }

    public Set<String> getShareNames() {
        // Share names are the parent's generic element set, not a field of their own.
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // The type check means this returns false for any object outside this class and its
        // subclasses before the parent compares volume and elements.
        return obj instanceof CifsSharesVolumeRestoreMechanismRequirement && super.equals(obj);
    }
}
