/*
 * Names a kind of storage component by its localized display name. The public constants each take
 * that name from a message key when the class loads. Equality, hashing, ordering and toString all
 * rest on the name alone, so an instance made through XML binding or deserialization equals the
 * matching constant once its name is set. For that reason, code must compare types with equals,
 * not ==.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.MessageKey;
import com.soltevo.snapfile.logging.MsgKey;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Class that encapsulates all the storage component types.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StorageComponentType implements Comparable<StorageComponentType>, Serializable {

    /**
     * Each constant's name is whatever MessageBundle.localizeMessage returns for its key, so names
     * follow the active message bundle.
     */
    public static final StorageComponentType FILE = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__FILE_SYSTEM_FILE);
    public static final StorageComponentType FILE_SYSTEM = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__HOST_MOUNTED_FILE_SYSTEM);
    public static final StorageComponentType HOST_VOLUME = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__HOST_VOLUME);
    public static final StorageComponentType HOST_VOLUME_GROUP = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__HOST_VOLUME_GROUP);
    public static final StorageComponentType RAW_DEVICE = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__RAW_DEVICE);
    public static final StorageComponentType PARTITION = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__PARTITION);
    public static final StorageComponentType BASE_DEVICE = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__BASE_DEVICE);
    public static final StorageComponentType NFS_EXPORT = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__NFS_EXPORT);
    public static final StorageComponentType WAFL_DIRECTORY = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__W_A_F_L_FILE);
    public static final StorageComponentType LUN = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__L_U_N);
    public static final StorageComponentType VOLUME = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__VOLUME);
    public static final StorageComponentType STORAGE_SYSTEM = new StorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__STORAGE_SYSTEM);

	/**
	 * The only state of a type; it is null on an instance built by the no-argument constructor
	 * until setName runs.
	 */
	private String name;


	/**
	 * JAXB needs a no-argument constructor; such an instance has no name until one is bound or
	 * set.
	 */
	public StorageComponentType() {}

    /**
     * Protected, so only this class and subclasses can mint types from message keys.
     */
    protected StorageComponentType(MessageKey messageKey)
    {
    	this.name = MessageBundle.localizeMessage(messageKey);
    }

    public String getName() { return name; }
	public void setName(String name) { this.name = name; }


	public String toString() { return getName(); }
	public int hashCode() {
		// HashCodeBuilder accepts a null name, so hashing works even on an unnamed instance.
		return new HashCodeBuilder().append(getName()).toHashCode();
	}
	
	public boolean equals(Object object) {
		if (!(object instanceof StorageComponentType)) {
			return false;
		}
		StorageComponentType rhs = (StorageComponentType) object;
		// EqualsBuilder treats two null names as equal, so two unnamed instances compare equal.
		return new EqualsBuilder().append(getName(), rhs.getName()).isEquals();
	}
	
	/**
	 * Plain string order of the names; throws NullPointerException if this name is null.
	 */
	public int compareTo(StorageComponentType o) { return getName().compareTo(o.getName()); }
	
}
