package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * This <code>enum</code> lists the methods for restoring a file.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public enum RestoreMechanism {

    /** File may be restored using volume-level restore. */
    VolumeRestore,

    /** File may be restored at the file system level. */
    FileSystemRestore,

    /**
     * File may be restored at the file system level by using storage-side file
     * operations.
     */
    StorageSideFileRestore,

    /**
     * File may be restored at the file system level by using either host-side
     * or storage-side file copying.
     */
    HostOrStorageSideFileCopyRestore,

    /**
     * File must be restored at the file system level by copying the content
     * using the host.
     */
    HostSideFileCopyRestore,

    /** File must be restored to an alternate location. */
    AlternateLocation;

    /**
     * Returns the constant with the smallest ordinal, so the result depends on declaration order;
     * reordering the constants also changes RestoreMechanismSetComparator. An empty set gives
     * null, and a null set throws.
     */
    public static RestoreMechanism leastEfficient(Set<RestoreMechanism> restoreMechanisms) {
        RestoreMechanism minimum = null;
        for (RestoreMechanism restoreMechanism : restoreMechanisms) {
            if (minimum == null || minimum.ordinal() > restoreMechanism.ordinal()) {
                minimum = restoreMechanism;
            }
        }
        return minimum;
    }

    public String getLocalizedName() {
        // The message key is built from the constant name, so renaming a constant needs a matching
        // "restore.mechanism." key.
        return MessageBundle.localizeMessage(MsgKey.parseKey("restore.mechanism." + name()));
    }

}
