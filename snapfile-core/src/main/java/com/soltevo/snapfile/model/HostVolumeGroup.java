/*
 * A host volume group is identified only by its name and built on a set of base devices, which are
 * also its diskward components. Both the absolute and the relative identifier are the name, so
 * `isIdentifiedBy` is a plain string comparison. When visited, the group offers itself to the
 * visitor first and passes the visitor on to each base device only if that call returns true.
 * Equality and hashing use both the name and the base device set.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class HostVolumeGroup implements StorageComponent, SnapDriveOperable {
    private String name;
    /**
     * Kept as the caller's set; `getBaseDevices` and `getDiskwardComponents` both return this same
     * reference.
     */
    private Set<BaseDevice> baseDevices;
    
    public HostVolumeGroup(String name, Set<BaseDevice> baseDevices) {
        this.name = name;
        this.baseDevices = baseDevices;
    }
    
    public Set<BaseDevice> getBaseDevices() {
        return baseDevices;
    }

    public String getName() {
        return name;
    }

    public String getAbsoluteIdentifier() {
        return name;
    }

    public String getRelativeIdentifier() {
        return getAbsoluteIdentifier();
    }

    public boolean isIdentifiedBy(String identifier) {
        return getAbsoluteIdentifier().equals(identifier);
    }


    public Set<? extends StorageComponent> getDiskwardComponents() {
        return baseDevices;
    }

    public void accept(Visitor visitor) {
        // A false return from the visitor prunes the walk here, so none of the base devices are
        // visited.
        if (visitor.visitHostVolumeGroup(this)) {
            for (BaseDevice baseDevice : baseDevices) {
                baseDevice.accept(visitor);
            }
        }
    }

    public StorageComponentType getType() {
        return StorageComponentType.HOST_VOLUME_GROUP;
    }

    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // The hash covers the contents of the device set, so changing that set alters the hash of
        // a group already stored in a hash-based collection.
        return new HashCodeBuilder().append(name).append(baseDevices).toHashCode();
    }
    

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HostVolumeGroup) {
            if (this == obj) {
                return true;
            }
            HostVolumeGroup other = (HostVolumeGroup) obj;
            return new EqualsBuilder().append(name, other.name).append(baseDevices, other.baseDevices).isEquals();
        }
        return false;
    }
}
