/*
 * Represents a volume-restore requirement naming files, kept in the inherited element set. It
 * describes itself through a localized message with the volume's absolute identifier and those
 * names.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class NfsFilesVolumeRestoreMechanismRequirement extends SetVolumeRestoreMechanismRequirement<String> {

    public static final String TYPE = "NfsFiles";

    /**
     * No-argument constructor required by JAXB for unmarshalling.
     */
    public NfsFilesVolumeRestoreMechanismRequirement() {
    }

    public NfsFilesVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable,
            Set<String> fileNames) {
        super(volume, overridable, fileNames);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_NFS_FILES,
                new Object[] { getVolume().getAbsoluteIdentifier(), getFileNames() });
    }

    public Set<String> getFileNames() {
        return getElements();
    }

    @Override
    public int hashCode() {
        // Left to the superclass, since equals only narrows the superclass test and adds no
        // compared state.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The type check keeps sibling requirements with the same volume and file names from being
        // equal.
        return obj instanceof NfsFilesVolumeRestoreMechanismRequirement && super.equals(obj);
    }

}
