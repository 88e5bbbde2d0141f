/*
 * Represents a volume-restore requirement naming hosts, stored in the inherited element set. It
 * builds its localized description from the volume's absolute identifier and that set.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class NfsExportsVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {

    public static final String TYPE = "NfsExports";

    public NfsExportsVolumeRestoreMechanismRequirement() {
    }

    /**
     * The host names are passed to the superclass and read back through getHostNames via
     * getElements.
     */
    public NfsExportsVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable,
            Set<String> hostNames) {
        super(volume, overridable, hostNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_NFS_EXPORTS,
                new Object[] { getVolume().getAbsoluteIdentifier(), getHostNames() });
    }

    public Set<String> getHostNames() {
        return getElements();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Adds a type check on top of the superclass comparison, so a requirement of a sibling
        // subclass never equals this one.
        return obj instanceof NfsExportsVolumeRestoreMechanismRequirement && super.equals(obj);
    }

}
