/*
 * A LUN is a storage-system file, held by its parent class, with a clone state that can be changed
 * after construction. When visited, it offers itself to the visitor and passes the visitor on to
 * its volume only if `visitLUN` returns true. Equality and hashing come only from the parent
 * class, so two LUNs at the same location are equal whatever their clone states.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** A LUN is a WAFLFile that refers to a Host Volume as recognized by the SUS. */
public class LUN extends WAFLFile implements CloneableStorageComponent {
    /**
     * Public and settable, but left out of `equals` and `hashCode`, so changing it never moves a
     * LUN within a hash set.
     */
    public CloneState cloneState;
    
	public LUN(StorageSystem storageSystem, String absoluteFilerSidePath, CloneState cloneState) {
		super(storageSystem, absoluteFilerSidePath);
		this.cloneState = cloneState;
	}

	public LUN(String absolutePath, CloneState cloneState) {
       super(absolutePath);
       this.cloneState = cloneState;
	}

	public LUN(Volume volume, String path, CloneState cloneState) {
	    super(volume, path);
        this.cloneState = cloneState;
	}
    @Override
    public StorageComponentType getType() {
        return StorageComponentType.LUN;
    }

    public CloneState getCloneState() {
        return cloneState;
    }
    
    public void setCloneState(CloneState cloneState) {
        this.cloneState = cloneState;
    }
    
    @Override
    public void accept(Visitor visitor) {
        // The walk goes from the LUN to its volume, never to the storage system directly.
        if (visitor.visitLUN(this)) {
            getVolume().accept(visitor);
        }
    }
    @Override
    public int hashCode() {
        return new HashCodeBuilder().appendSuper(super.hashCode()).toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LUN) {
            if (this == obj) {
                return true;
            }
            // Only the parent's comparison decides equality; the instanceof test above keeps a LUN
            // from equalling a plain parent-class instance through this method.
            return new EqualsBuilder().appendSuper(super.equals(obj)).isEquals();
        }
        return false;
    }
	
}
