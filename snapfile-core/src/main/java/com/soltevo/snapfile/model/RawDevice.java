package com.soltevo.snapfile.model;

import com.soltevo.common.platform.FileSecurityDescriptor;
import com.soltevo.snapfile.api.StorageComponentType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Instances of RawDevice correspond to UNIX block device files that refer to
 * FCP LUNs and Volumes directly, without reference to a Filer volume.
 */
public class RawDevice extends FileStorageComponent implements Device {
    /** The LUN or Volume that this RawDevice refers to. */
    private Device device; 

    /** Create a new RawDevice with the given file and associated storage component.
     * 
     * @param file the file representing the RawDevice.  Can be something in /dev, or anywhere else on the system with the
     * underlying file representing a raw device node mapped to a LUN or volume.
     * @param fileSecurityDescriptor the file security descriptor
     * @param device the device representing the LUN or Volume referenced by this RawDevice
     */
    public RawDevice(File file, FileSecurityDescriptor fileSecurityDescriptor, Device device) {
        super(file, fileSecurityDescriptor);
        this.device = device;
    }

    /** Create a new RawDevice with the given file and associated storage component, but with no file security descriptor.
     * 
     * @see <a href="#RawDevice(File, FileSecurityDescriptor, Device)">
     * <code>RawDevice(File, FileSecurityDescriptor, Device)</code></a> for a description of the arguments.
     */
    public RawDevice(File file, Device device) {
        // Uses the superclass constructor that takes no security descriptor.
        super(file);
        this.device = device;
    }

    /**
     * @return a singleton set containing the device referred to by this
     *         RawDevice.
     */
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(device);
    }

    /**
     * Hands the visitor directly to the LUN or Volume; no visit method is called for the raw
     * device itself.
     */
    public void accept(Visitor visitor) {
        device.accept(visitor);
    }

    public StorageComponentType getType() {
        return StorageComponentType.RAW_DEVICE;
    }

    /** Returns the Volume or LUN owning this raw device. 
     * 
     * @return the Volume or LUN that this RawDevice refers to.
     */
    public Device getDevice() {
		return device;
	}

	public String getRelativeIdentifier() {
		return getAbsoluteIdentifier();
	}
	
	/**
	 * Combines the device with the superclass state; equals compares the same, so two raw device
	 * files for one LUN are unequal when their files differ.
	 */
	@Override
	public int hashCode() {
	   return new HashCodeBuilder().append(device).appendSuper(super.hashCode()).toHashCode();
	}
	

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RawDevice) {
		    if (this == obj) {
		        return true;
		    }
			RawDevice other = (RawDevice) obj;
			return new EqualsBuilder().appendSuper(super.equals(other)).append(device, other.device).isEquals();
		}
		return false;
	}

 
}
