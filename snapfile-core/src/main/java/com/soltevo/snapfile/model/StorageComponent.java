package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Set;

/**
 * Interface for all visitable StorageComponents
 */
public interface StorageComponent extends Visitable {

    /**
     * Gets the set of diskward components from the current StorageComponent
     *
     * @return the set of diskward components from this StorageComponent
     */
    public Set<? extends StorageComponent> getDiskwardComponents();

    /**
     * Absolute string identifying this StorageComponent.
     *
     * @return absolute string identifying this StorageComponent
     */
    public String getAbsoluteIdentifier();

    /**
     * String that identifies this StorageComponent that is relative to its parent StorageComponent.
     *
     * @return string that identifies this StorageComponent relative to its parent
     */
    public String getRelativeIdentifier();

    /**
     * @return StorageComponent type
     */
    public StorageComponentType getType();

    /**
     * Checks if this StorageComponent is identified by the given identifier.
     *
     * @param identifier given identifier to find
     * @return true if this StorageComponent is identified by the given identifier
     */
    public boolean isIdentifiedBy(String identifier);
}
