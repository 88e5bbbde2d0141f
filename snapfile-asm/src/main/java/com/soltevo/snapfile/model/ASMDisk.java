/*
 * Models one disk in an ASM disk group as a storage component that sits on top of a single
 * underlying component. The compound index is both its absolute identifier and the source of its
 * disk number, while the name serves as its relative identifier. Traversal passes straight
 * through: accept hands the visitor to the underlying component without a visit of its own, and
 * getDiskwardComponents returns just that component.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.ASMStorageComponentType;
import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ASMDisk implements StorageComponent {

    /**
     * Boxed and settable after construction; getDiskNumber, getAbsoluteIdentifier and
     * isIdentifiedBy unbox or dereference it, so it must be set to a non-null value before they
     * are called.
     */
    private Long compoundIndex;

    private String name;

    private StorageComponent underlyingStorageComponent;
    
    public ASMDisk(Long compoundIndex, String name, StorageComponent underlyingStorageComponent) {
        this.compoundIndex = compoundIndex;
        this.name = name;
        this.underlyingStorageComponent = underlyingStorageComponent;
    }

    public String getName() {
        return name;
    }

    public void setCompoundIndex(Long compoundIndex) {
        this.compoundIndex = compoundIndex;
    }

    public Long getCompoundIndex() {
        return compoundIndex;
    }

    // the disk number is held in the low 24 bits of the compound index
    public long getDiskNumber() {
        // For a compound index of 16777221 (0x1000005), the mask keeps 0x000005, giving disk
        // number 5; the bits above the low 24 are dropped.
        return compoundIndex & 0x0000000000FFFFFF;
    }

    public StorageComponent getUnderlyingStorageComponent() {
        return underlyingStorageComponent;
    }

    @Override
    public void accept(Visitor visitor) {
        underlyingStorageComponent.accept(visitor);
    }

    @Override
    public StorageComponentType getType() {
        return ASMStorageComponentType.ASM_DISK;
    }
    
    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(this.underlyingStorageComponent);
    }

    @Override
    public String getAbsoluteIdentifier() {
        return compoundIndex.toString();
    }

    @Override
    public String getRelativeIdentifier() {
        return name;
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        // Matches only the plain decimal form of the compound index, such as "16777221", never the
        // disk name.
        return getAbsoluteIdentifier().equals(identifier);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(compoundIndex).append(name).append(underlyingStorageComponent).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASMDisk) {
            if (this == obj) {
                return true;
            }
            ASMDisk other = (ASMDisk) obj;
            return new EqualsBuilder().append(this.compoundIndex, other.compoundIndex).append(this.name, other.name)
                    .append(this.underlyingStorageComponent, other.underlyingStorageComponent).isEquals();
        } else {
            return false;
        }

    }
}
