/*
 * Base for volume requirements that carry a set of elements, such as the LUN names held by the
 * unmapped-LUNs subclass, alongside the inherited volume and overridable flag. The constructor
 * stores an unmodifiable copy of the given set. The setter, and JAXB through field access, store
 * whatever set they receive. Equality and hashing add the element set to the superclass result,
 * and subclasses narrow equality to their own type.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.snapfile.api.StorageComponentInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base class for restore mechanism requirements for volumes that concern a set of elements
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({
	// Lists the concrete subclasses so that a JAXB context built for this abstract base can also
	// bind them.
	CifsSharesVolumeRestoreMechanismRequirement.class,
	InconsistentLunsVolumeRestoreMechanismRequirement.class,
	MappedLunsVolumeRestoreMechanismRequirement.class,
	NewClonesVolumeRestoreMechanismRequirement.class,
	NewLunsVolumeRestoreMechanismRequirement.class,
	NewSnapshotsVolumeRestoreMechanismRequirement.class,
	NfsExportsVolumeRestoreMechanismRequirement.class,
	NfsFilesVolumeRestoreMechanismRequirement.class,
	UnmappedLunsVolumeRestoreMechanismRequirement.class,
	MultipleSnapshotsOfSameVolumeRestoreMechanismRequirement.class
})
public abstract class SetVolumeRestoreMechanismRequirement<T> extends VolumeRestoreMechanismRequirement
{
	@XmlElementWrapper(name = "elements", nillable = true)
	@XmlElement(name = "element")
	private Set<T> elements;
	
	public SetVolumeRestoreMechanismRequirement()
	{
		// Do nothing
	}
	
	public SetVolumeRestoreMechanismRequirement(StorageComponentInfo volume, boolean overridable, Set<T> objects)
	{
		super(volume, overridable);
		// Copying before wrapping detaches the field from later changes to the caller's set. A
		// null set throws NullPointerException from the HashSet constructor.
		this.elements = Collections.unmodifiableSet(new HashSet<T>(objects));
	}
	
	/**
	 * Gets the elements this requirement concerns
	 * 
	 * @return The elements
	 */
	public Set<T> getElements()
	{
		return elements;
	}
	
	public void setElements(Set<T> elements)
	{
		this.elements = elements;
	}
	
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().appendSuper(super.hashCode()).append(elements).toHashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof SetVolumeRestoreMechanismRequirement)
		{
			if (this == obj)
			{
				return true;
			}
			
			SetVolumeRestoreMechanismRequirement other = (SetVolumeRestoreMechanismRequirement) obj;
			// Element sets compare by Set equality, so insertion order and set implementation
			// don't matter. Telling two subclasses with equal elements apart is left to each
			// subclass's own instanceof check.
			return new EqualsBuilder().appendSuper(super.equals(obj)).append(elements, other.elements).isEquals();
		}
		
		return false;
	}
}
