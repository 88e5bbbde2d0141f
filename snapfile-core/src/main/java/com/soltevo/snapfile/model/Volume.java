package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;
import com.soltevo.snapfile.common.SnapFileUtils;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Class that represents a volume on a filer.
 */
public class Volume implements StorageComponent, CloneableStorageComponent {

    private StorageSystem storageSystem;
    private String name;
    /**
     * Clone state is public and mutable. It is left out of equals and hashCode, so changing it
     * does not disturb hash-based sets holding this volume.
     */
    public CloneState cloneState;

    /**
     * Constructs a Volume from its absolute path.
     * @param absolutePath           absolutePath of volume
     * @param cloneState             cloneState of volume
     */
    public Volume(String absolutePath, CloneState cloneState) {
        // For "storage:/vol/vol0" the storage system is "storage". The name is extracted from the
        // whole path by SnapFileUtils. A path with no colon makes the whole string the system
        // name.
        this(new StorageSystem(absolutePath.split(":")[0]), SnapFileUtils.extractVolumeName(absolutePath), cloneState);
    }

    public Volume(StorageSystem storageSystem, String name, CloneState cloneState) {
        this.name = name;
        this.storageSystem = storageSystem;
        this.cloneState = cloneState;
    }

    /**
     * @return StorageSystem this volume is on
     */
    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    /**
     * @return name of this volume
     */
    public String getName() {
        return name;
    }

    /**
     * @return clone state of this volume
     */
    public CloneState getCloneState() {
        return cloneState;
    }

    /**
     * Sets the clone state of this volume
     * @param cloneState new clone state of this volume
     */
    public void setCloneState(CloneState cloneState) {
        this.cloneState = cloneState;
    }

    /**
     * Gets the absolute path for this volume.  An absolute path is defined as storage system
     * name and absolute filer side path delimited by a colon, e.g storage:/vol/vol0.
     *
     * @return the absolute path to this volume
     */
    public String getAbsolutePath() {
        // A system "storage" with volume "vol0" gives "storage:/vol/vol0".
        return String.format("%s:%s", getStorageSystem().getName(), getAbsoluteFilerSidePath());
    }

    /**
     * Gets the absolute filer side path.  e.g. /vol/vol0.
     *
     * @return the absolute filer side path
     */
    public String getAbsoluteFilerSidePath() {
        return "/vol/" + getName();
    }

    @Override
    public void accept(Visitor visitor) {
        // The storage system is visited only when visitVolume returns true.
        if (visitor.visitVolume(this)) {
            storageSystem.accept(visitor);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getRelativeIdentifier() {
        return getAbsoluteFilerSidePath();
    }

    @Override
    public String getAbsoluteIdentifier() {
        return getAbsolutePath();
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        return getAbsoluteIdentifier().equals(identifier);
    }

    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        // The only diskward component of a volume is its storage system.
        return Collections.singleton(storageSystem);
    }

    @Override
    public StorageComponentType getType() {
        return StorageComponentType.VOLUME;
    }

    @Override
    public int hashCode() {
        // Uses name and storage system, not cloneState, matching equals.
        return new HashCodeBuilder().append(name).append(storageSystem).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Volume)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        Volume other = (Volume) obj;
        return new EqualsBuilder().append(storageSystem, other.storageSystem).
                append(name, other.name).isEquals();
    }

    /**
     * Checks to see if this volume is equivalent to otherVolume.
     *
     * @param other the otherVolume to compare against
     * @return true if this volume is equivalent to otherVolume, false otherwise
     */
    public boolean isEquivalentTo(Volume other) {
        // The volume name must match exactly, while host names are compared with Utils.hostEquals.
        // A null other throws NullPointerException.
        return name.equals(other.name) && storageSystem.isEquivalentTo(other.storageSystem);
    }
}
