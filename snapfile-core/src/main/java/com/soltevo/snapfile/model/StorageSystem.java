package com.soltevo.snapfile.model;

import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a storage system.
 */
public class StorageSystem implements StorageComponent {

    private String name;

    /**
     * Constructs a storage system.
     *
     * @param name name for this storage system
     */
    public StorageSystem(String name) {
        this.name = name;
    }

    /**
     * @return the name of this storage system
     */
    public String getName() {
        return name;
    }

    @Override
    public void accept(Visitor visitor) {
        // The result is ignored because a storage system has nothing diskward to walk.
        visitor.visitStorageSystem(this);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getAbsoluteIdentifier() {
        return name;
    }

    @Override
    public String getRelativeIdentifier() {
        return getAbsoluteIdentifier();
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        // This is an exact string match, unlike isEquivalentTo, which uses Utils.hostEquals.
        return getAbsoluteIdentifier().equals(identifier);
    }

    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        // The raw empty set is immutable, and the shared instance is returned on every call.
        return Collections.EMPTY_SET;
    }

    @Override
    public StorageComponentType getType() {
        return StorageComponentType.STORAGE_SYSTEM;
    }

    @Override
    public int hashCode() {
        // Equality and hash use the exact name. Names that Utils.hostEquals treats as the same
        // host still count as distinct set entries.
        return new HashCodeBuilder().append(name).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StorageSystem)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        StorageSystem other = (StorageSystem) obj;
        return new EqualsBuilder().append(name, other.name).isEquals();
    }

    /**
     * Checks to see if this StorageSystem is equivalent to otherStorageSystem.
     *
     * @param other the StorageSystem to compare against
     * @return true if this StorageSystem is equivalent to otherStorageSystem, false otherwise
     */
    public boolean isEquivalentTo(StorageSystem other) {
        // A null other throws NullPointerException.
        return Utils.hostEquals(name, other.name);
    }
}
