/*
 * Represents an ASMLib device, a named disk backed by a file-based storage component. Its absolute
 * identifier adds the "ORCL:" prefix to the name, while getAbsolutePath and the relative
 * identifier give the bare name. Like ASMDisk, it passes a visitor straight to the component
 * beneath it and lists only that component as diskward.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.ASMStorageComponentType;
import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ASMLibDevice implements StorageComponent {

    /**
     * Typed as a FileStorageComponent, narrower than the underlying component of ASMDisk, and
     * exposed with that type by its getter.
     */
    private FileStorageComponent underlyingStorageComponent;

    private String name;

    public ASMLibDevice(String name, FileStorageComponent underlyingStorageComponent) {
        this.name = name;
        this.underlyingStorageComponent = underlyingStorageComponent;
    }

    public String getName() {
        return name;
    }

    public FileStorageComponent getUnderlyingStorageComponent() {
        return underlyingStorageComponent;
    }

    @Override
    public void accept(Visitor visitor) {
        // The device itself is never offered to the visitor; only the underlying file storage
        // component and whatever it visits are.
        underlyingStorageComponent.accept(visitor);
    }

    /**
     * @return ASMLib path with no prefix
     */
    public String getAbsolutePath() {
        return this.name;
    }

    @Override
    public StorageComponentType getType() {
        return ASMStorageComponentType.ASMLIB_DEVICE;
    }
    
    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(this.underlyingStorageComponent);
    }

    @Override
    public String getAbsoluteIdentifier() {
        return "ORCL:" + name;
    }

    @Override
    public String getRelativeIdentifier() {
        return name;
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        // Only the prefixed form matches: for name DISK1, "ORCL:DISK1" identifies the device but
        // "DISK1" does not.
        return getAbsoluteIdentifier().equals(identifier);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(underlyingStorageComponent).append(name).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASMLibDevice) {
            if (this == obj) {
                return true;
            }
            ASMLibDevice other = (ASMLibDevice) obj;
            return new EqualsBuilder().append(this.name, other.name)
                    .append(this.underlyingStorageComponent, other.underlyingStorageComponent).isEquals();
        } else {
            return false;
        }
    }
}
