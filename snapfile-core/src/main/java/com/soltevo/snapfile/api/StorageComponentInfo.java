/*
 * Models a storage stack as a tree: each node has a type, absolute and relative identifiers, and a
 * set of child nodes that lie further toward the disk. Instance searches walk this tree
 * depth-first from the node they are called on. The static helpers apply those searches to many
 * roots, to filter them or to group the nodes they hold by type. Equality and hashing cover the
 * whole subtree, so a node's identity changes whenever any node below it changes. The class is
 * bound to XML through its fields.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.logging.NALogger;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * This is for use within the API layer.  This class implements no functionality, and is only
 * used for communicating storage component information with the client.
 */
@XmlType(
	name="storageComponentInfo",
	namespace="http://www.soltevo.com/smai/SnapFile"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class StorageComponentInfo implements Comparable<StorageComponentInfo>, Serializable {

	/**
	 * Used only by getStorageComponentInfosByType to report roots whose hierarchy lacks a
	 * requested type.
	 */
	private final static NALogger logger = NALogger.getLogger();
	
	private StorageComponentType type;
	
    /**
     * absoluteIdentifier is what equals, hashCode, compareTo and containsStorageComponent match
     * on; relativeIdentifier takes part in none of them.
     */
    private String
        absoluteIdentifier,
        relativeIdentifier;

    /**
     * Null means a leaf, and each search checks for that. In XML the children sit inside a
     * diskwardComponents wrapper, one diskwardComponent element each, and nillable lets a null set
     * be written.
     */
    @XmlElementWrapper(name="diskwardComponents", nillable=true)
    @XmlElement(name="diskwardComponent")
    private Set<StorageComponentInfo> diskwardComponents;

    public StorageComponentInfo() {
    }

    public StorageComponentInfo(StorageComponentType type, String absoluteIdentifier, String relativeIdentifier, Set<StorageComponentInfo> diskwardComponents) {
        this.type = type;
        this.absoluteIdentifier = absoluteIdentifier;
        this.relativeIdentifier = relativeIdentifier;
        this.diskwardComponents = diskwardComponents;
    }

    public Set<StorageComponentInfo> getDiskwardComponents() {
        return diskwardComponents;
    }

    public String getAbsoluteIdentifier() {
        return absoluteIdentifier;
    }

    public String getRelativeIdentifier() {
        return relativeIdentifier;
    }

    public StorageComponentType getType() {
        return type;
    }

    /**
     * Preorder search: returns this node if it matches; otherwise it returns the first match found
     * below, in the child set's iteration order, or null. With a HashSet that order is
     * unspecified, so when several nodes match, which one is returned can vary. A null type on any
     * visited node throws NullPointerException.
     */
    public StorageComponentInfo findFirstStorageComponentByType(StorageComponentType storageComponentType) {
    	if (getType().equals(storageComponentType)) {
    		return this;
    	} else {
    		if (getDiskwardComponents() != null) {
    			for (StorageComponentInfo storageComponentInfo : getDiskwardComponents()) {
    				StorageComponentInfo foundStorageComponent = storageComponentInfo.findFirstStorageComponentByType(storageComponentType);
    				if (foundStorageComponent != null) {
    					return foundStorageComponent;
    				}
    			}
    		}
    		return null;
    	}
    }
    
    /**
     * Returns a new set holding every matching node in the subtree, this node included; the set is
     * empty, not null, when nothing matches.
     */
    public Set<StorageComponentInfo> findStorageComponentsByType(StorageComponentType storageComponentType) {
    	Set<StorageComponentInfo> foundStorageComponentInfos = new HashSet<StorageComponentInfo>();
    	findStorageComponentsByType(foundStorageComponentInfos, storageComponentType);
    	return foundStorageComponentInfos;
    }
    
    /**
     * Unlike findFirstStorageComponentByType, it keeps descending after a match, so nested nodes
     * of the same type are all collected; nodes that are equal collapse into one entry.
     */
    private void findStorageComponentsByType(Set<StorageComponentInfo> foundStorageComponentInfos, StorageComponentType storageComponentType)
    {
    	if (getType().equals(storageComponentType))
    	{
    		foundStorageComponentInfos.add(this);
    	}
		if (getDiskwardComponents() != null)
		{
			for (StorageComponentInfo storageComponentInfo : getDiskwardComponents())
			{
				storageComponentInfo.findStorageComponentsByType(foundStorageComponentInfos, storageComponentType);
			}
		}
    }

    /**
     * Determines if this component -- or any of its descendants, recursively -- matches one
     * of the given fileNames and one of the given types.
     * @param fileNames
     * @param storageComponentTypes
     * @return The matching StorageComponentInfo, or <code>null</code> if no storage components were found.
     */
    public StorageComponentInfo containsStorageComponent(Set<String> fileNames, Set<StorageComponentType> storageComponentTypes) {
        // fileNames must not be null; a null storageComponentTypes accepts any type. For example,
        // with fileNames {"/a"} and types {FILE}, a FILE_SYSTEM node "/a" fails the type test, so
        // the search goes on into its children.
        if (
            ((storageComponentTypes == null) || (storageComponentTypes.contains(getType()))) &&
            fileNames.contains(getAbsoluteIdentifier())
        ) {
            return this;
        }
        else if (getDiskwardComponents() != null) {
            for (StorageComponentInfo storageComponentInfo : getDiskwardComponents()) {
                StorageComponentInfo foundStorageComponent = storageComponentInfo.containsStorageComponent(fileNames, storageComponentTypes);
                if (foundStorageComponent != null) {
                	return foundStorageComponent; 
                }
            }
        }
        return null;
    }

    /**
     * Filters a set of StorageComponentInfo by the given identifiers and types.
     * @param storageComponentInfos
     * @param identifiers
     * @param types
     * @return The StorageComponentInfos whose hierarchy contains a matching storage component.
     */
	public static Set<StorageComponentInfo> filterByIdentifierAndType(
        Set<StorageComponentInfo> storageComponentInfos,
        Set<String> identifiers,
        Set<StorageComponentType> types
    ) {
        // Keeps the top-level infos whose hierarchy holds a match, not the matching descendants
        // themselves; an empty input gives an empty set.
        Set<StorageComponentInfo> filteredSet = new HashSet<StorageComponentInfo>();
        for (StorageComponentInfo storageComponentInfo : storageComponentInfos) {
            if (storageComponentInfo.containsStorageComponent(identifiers, types) != null) {
                filteredSet.add(storageComponentInfo);
            }
        }
        return filteredSet;
	}
	
	/**
	 * Determines the components of given types for the given storageComponentInfos.
	 * @param storageComponentInfos
	 * @param storageComponentTypes
	 * @return A map of the StorageComponentInfos that match the given StorageComponentTypes.
	 */
	public static Map<StorageComponentType, Set<StorageComponentInfo>> getStorageComponentInfosByType(Collection<StorageComponentInfo> storageComponentInfos, List<StorageComponentType> storageComponentTypes) {
		Map<StorageComponentType,Set<StorageComponentInfo>> storageComponentInfosByType = new HashMap<StorageComponentType,Set<StorageComponentInfo>>();
		// Works on a copy, so the removals below never touch the caller's collection.
		Set<StorageComponentInfo> storageComponentInfosToProcess = new HashSet<StorageComponentInfo>(storageComponentInfos);
		
		// The types are used in list order, and a root that matches one type is dropped before the
		// later types are tried. With [LUN, VOLUME], a root containing both puts its LUN nodes
		// under LUN and is never searched for VOLUME.
		for (StorageComponentType storageComponentType : storageComponentTypes) {
			Set<StorageComponentInfo> foundStorageComponentInfos = new HashSet<StorageComponentInfo>();
			Iterator<StorageComponentInfo> it = storageComponentInfosToProcess.iterator();
			while (it.hasNext()) {
				StorageComponentInfo storageComponentInfo = it.next();
				Set<StorageComponentInfo> found = storageComponentInfo.findStorageComponentsByType(storageComponentType);
				if (!found.isEmpty()) {
					foundStorageComponentInfos.addAll(found);
					// Removing through the iterator avoids ConcurrentModificationException while
					// this root is left out of later types.
					it.remove();
				}
				else {
					// Logged for each remaining root that lacks this type, even when the root
					// matches a later type in the list.
					logger.internal(
						"There is no storage component of type %s in hierarchy for storage component %s",
						new Object[] {
							storageComponentType,
							storageComponentInfo.getAbsoluteIdentifier()
						}
					);
				}
			}

			// Every requested type gets an entry, which may be an empty set.
			storageComponentInfosByType.put(storageComponentType, foundStorageComponentInfos);
		}
		
		return storageComponentInfosByType;
	}
	
	/**
	 * Compares the identifier, the type and the full child set, which recurses through the
	 * subtree; relativeIdentifier is ignored.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof StorageComponentInfo)) {
			return false;
		}
		StorageComponentInfo rhs = (StorageComponentInfo) object;
		return new EqualsBuilder()
			.append(absoluteIdentifier, rhs.absoluteIdentifier)
			.append(type, rhs.type)
			.append(diskwardComponents, rhs.diskwardComponents)
			.isEquals();
	}

	/**
	 * Matches equals by hashing the child set too, so changing any node below changes this hash;
	 * finish building a subtree before adding its root to a hash-based set.
	 */
	public int hashCode() {
		return new HashCodeBuilder()
			.append(absoluteIdentifier)
			.append(type)
			.append(diskwardComponents)
			.toHashCode();
	}
	
	/**
	 * Prints only the identifier and type; children are left out, so deep trees print on one short
	 * line.
	 */
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append(absoluteIdentifier)
			.append(type)
		.toString();
	}
	
	/**
	 * Orders by absolute identifier, then by type name, then by the hash codes of the child sets,
	 * with a null set counting as 0.
	 */
	public int compareTo(StorageComponentInfo other) {
		return new CompareToBuilder()
			.append(absoluteIdentifier, other.absoluteIdentifier)
			.append(type, other.type)
			.append(diskwardComponents == null ? 0 : diskwardComponents.hashCode(),
				other.diskwardComponents == null ? 0 : other.diskwardComponents.hashCode())
		.toComparison();
	}

	public void setType(StorageComponentType type) { this.type = type; }
	public void setAbsoluteIdentifier(String absoluteIdentifier) { this.absoluteIdentifier = absoluteIdentifier; }
	public void setRelativeIdentifier(String relativeIdentifier) { this.relativeIdentifier = relativeIdentifier; }
	public void setDiskwardComponents(Set<StorageComponentInfo> diskwardComponents) { this.diskwardComponents = diskwardComponents; }
}
