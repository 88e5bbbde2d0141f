/*
 * Restore requirement naming host volumes in a host volume group that are listed as foreign, with
 * the restore mechanism that imposes it and whether it may be overridden. The description joins
 * the group's absolute identifier with the whole set of host volume names. equals and hashCode
 * each use all four fields.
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
public class ForeignHostVolumeRestoreMechanismRequirement extends RestoreMechanismRequirement {
    public static final String TYPE = "ForeignHostVolume";

    private boolean overridable;
    private RestoreMechanism requiredBy;
    private StorageComponentInfo hostVolumeGroup;
    /**
     * Names are written inside one foreignHostVolumes wrapper element, and a null set is written
     * as a nil wrapper because of nillable.
     */
    @XmlElementWrapper(name = "foreignHostVolumes", nillable = true)
    @XmlElement(name = "foreignHostVolume")
    private Set<String> foreignHostVolumes;

    public ForeignHostVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public ForeignHostVolumeRestoreMechanismRequirement(final boolean overridable,
            final RestoreMechanism requiredBy, final StorageComponentInfo hostVolumeGroup,
            final Set<String> foreignHostVolumes) {
        super();
        this.overridable = overridable;
        this.requiredBy = requiredBy;
        this.hostVolumeGroup = hostVolumeGroup;
        // The set is copied so the caller's later edits do not change this requirement; passing
        // null throws here.
        this.foreignHostVolumes = new HashSet<String>(foreignHostVolumes);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Both the group identifier and the name set are message arguments; the set shows in
        // HashSet iteration order.
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_FOREIGN_HOST_VOLUME,
                new Object[] { hostVolumeGroup.getAbsoluteIdentifier(), foreignHostVolumes });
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
        return overridable;
    }

    public Set<String> getForeignHostVolumes() {
        // Read-only view over the stored names, so callers cannot edit the set through this
        // getter.
        return Collections.unmodifiableSet(foreignHostVolumes);
    }

    /**
     * Replaces the stored host volume names with the caller's set itself, without the copy the
     * constructor makes.
     */
    public void setForeignFileSystems(Set<String> foreignHostVolumes) {
        this.foreignHostVolumes = foreignHostVolumes;
    }

    public StorageComponentInfo getHostVolumeGroup() {
        return hostVolumeGroup;
    }

    public void setHostVolumeGroup(StorageComponentInfo hostVolumeGroup) {
        this.hostVolumeGroup = hostVolumeGroup;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal instances hash alike.
        return new HashCodeBuilder().append(this.overridable).append(this.requiredBy).append(this.hostVolumeGroup)
                .append(this.foreignHostVolumes).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ForeignHostVolumeRestoreMechanismRequirement) {
            if (this == obj) {
                return true;
            }
            final ForeignHostVolumeRestoreMechanismRequirement rhs = (ForeignHostVolumeRestoreMechanismRequirement) obj;
            // Requirements that differ only in mechanism or overridable flag compare unequal.
            return new EqualsBuilder().append(this.overridable, rhs.overridable)
                    .append(this.requiredBy, rhs.requiredBy).append(this.hostVolumeGroup, rhs.hostVolumeGroup)
                    .append(this.foreignHostVolumes, rhs.foreignHostVolumes).isEquals();
        } else {
            return false;
        }
    }
}
