package com.soltevo.snapfile.model;

import com.soltevo.common.platform.FileSecurityDescriptor;
import com.soltevo.snapfile.api.StorageComponentType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** A partition, as described in the partition table of its base device. */
public class Partition extends FileStorageComponent implements Device {
    /** The BaseDevice this Partition is a part of. */
    private BaseDevice baseDevice;
    /** The partition number of this partition. */  
    private int number;  
    
    /** Create a new Partition.
     * 
     * @param file the device file for this partition, often something like /dev/hda1 or /dev/sdf2
     * @param baseDevice the BaseDevice for this partition
     * @param number the partition number for this partition, as defined in the partition table
     * @param aFileSecurityDescriptor the file security descriptor
     */
    public Partition(File file, BaseDevice baseDevice, int number, FileSecurityDescriptor aFileSecurityDescriptor) {
        super(file, aFileSecurityDescriptor);
        this.baseDevice = baseDevice;
        this.number = number;
    }

    /** The partition number as defined in the partition table. */
    public int getNumber() {
        return number;
    }

    /** The BaseDevice for this Partition. */
    public BaseDevice getBaseDevice() {
        return baseDevice;
    }

    /**
     * Passes the visitor straight to the base device; no visit method is called for the partition
     * itself, and nothing is pruned here.
     */
    public void accept(Visitor visitor) {
        baseDevice.accept(visitor);
    }

    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(baseDevice);
    }

    public StorageComponentType getType() {
        return StorageComponentType.PARTITION;
    }

    /** The partition number is the partition's identifier relative to its BaseDevice. */
    public String getRelativeIdentifier() {
        // For example, partition number 2 gives "2"; it identifies the partition only together
        // with its base device.
        return String.valueOf(getNumber());
     }
    
    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.FileStorageComponent#hashCode()
     */
    @Override
    public int hashCode() {
        // Covers the superclass state, the number and the base device; equals compares the same
        // three.
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(number).append(baseDevice).toHashCode();
    }
    
    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.FileStorageComponent#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Partition) {
            if (this == obj) {
                return true;
            }
            Partition other = (Partition) obj;
            return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(number, other.number)
                .append(baseDevice, other.baseDevice)
                .isEquals();
        }
        return false;
    }

    /**
     * Changing the number changes equals and hashCode, so an instance held in a hashed set or map
     * must be removed first and re-added afterwards.
     */
    protected void setNumber(int number) {
        this.number = number;
    }
    
}
