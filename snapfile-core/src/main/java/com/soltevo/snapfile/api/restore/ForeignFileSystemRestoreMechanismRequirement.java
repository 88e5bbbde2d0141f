/*
 * Restore requirement naming the file systems in a host volume group that are listed as foreign.
 * It also records the restore mechanism that imposes it and a per-instance overridable flag. The
 * description combines the volume group's absolute identifier with the whole file system set.
 * equals and hashCode both cover all four fields.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
public class ForeignFileSystemRestoreMechanismRequirement extends RestoreMechanismRequirement {
    public static final String TYPE = "ForeignFileSystem";

    private boolean overridable;
    private RestoreMechanism requiredBy;
    private StorageComponentInfo hostVolumeGroup;
    /**
     * The wrapper groups the names under one foreignFileSystems element, and nillable lets a null
     * set be written as a nil element.
     */
    @XmlElementWrapper(name = "foreignFileSystems", nillable = true)
    @XmlElement(name = "foreignFileSystem")
    private Set<String> foreignFileSystems;

    public ForeignFileSystemRestoreMechanismRequirement() {
        // for JAXB
    }

    public ForeignFileSystemRestoreMechanismRequirement(final boolean overridable,
            final RestoreMechanism requiredBy, final StorageComponentInfo hostVolumeGroup,
            final Set<String> foreignFileSystems) {
        super();
        this.overridable = overridable;
        this.requiredBy = requiredBy;
        this.hostVolumeGroup = hostVolumeGroup;
        // Copying the set keeps later changes to the caller's set from reaching this requirement.
        // A null set throws here.
        this.foreignFileSystems = new HashSet<String>(foreignFileSystems);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // The set itself is the second message argument, so its string form, in HashSet iteration
        // order, appears in the text.
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_FOREIGN_FILE_SYSTEM,
                new Object[] { hostVolumeGroup.getAbsoluteIdentifier(), foreignFileSystems });
    }

    @Override
    public RestoreMechanism getRequiredBy() {
        return requiredBy;
    }

    public void setRequiredBy(RestoreMechanism requiredBy) {
        this.requiredBy = requiredBy;
    }

    @Override
    public boolean isOverridable() {
        // No setter exists for this flag. After construction it changes only through JAXB field
        // access.
        return overridable;
    }

    public Set<String> getForeignFileSystems() {
        // Read-only view; if the set came through the setter, changes the caller makes to it still
        // show here.
        return Collections.unmodifiableSet(foreignFileSystems);
    }

    public void setForeignFileSystems(Set<String> foreignFileSystems) {
        // Stores the given set without the copy the constructor makes.
        this.foreignFileSystems = foreignFileSystems;
    }

    public StorageComponentInfo getHostVolumeGroup() {
        return hostVolumeGroup;
    }

    public void setHostVolumeGroup(StorageComponentInfo hostVolumeGroup) {
        this.hostVolumeGroup = hostVolumeGroup;
    }

    @Override
    public int hashCode() {
        // Hashes the four fields that equals compares, keeping the two consistent.
        return new HashCodeBuilder().append(this.overridable).append(this.requiredBy).append(this.hostVolumeGroup)
                .append(this.foreignFileSystems).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ForeignFileSystemRestoreMechanismRequirement) {
            if (this == obj) {
                return true;
            }
            final ForeignFileSystemRestoreMechanismRequirement rhs = (ForeignFileSystemRestoreMechanismRequirement) obj;
            // A different imposing mechanism or overridable flag makes otherwise identical
            // requirements unequal.
            return new EqualsBuilder().append(this.overridable, rhs.overridable)
                    .append(this.requiredBy, rhs.requiredBy).append(this.hostVolumeGroup, rhs.hostVolumeGroup)
                    .append(this.foreignFileSystems, rhs.foreignFileSystems).isEquals();
        } else {
            return false;
        }
    }
}
