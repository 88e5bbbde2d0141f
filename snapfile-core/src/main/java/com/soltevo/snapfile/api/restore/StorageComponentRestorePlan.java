/*
 * Pairs one storage component with the restore mechanisms usable for it and the requirements it
 * still fails. RestorePlan groups these per-component entries: it keys a map by the mechanism set,
 * inverts the unsatisfied requirements into requirement-to-component sets, and rejects two entries
 * for the same component. Equality and hashing cover all three fields, so entries behave as value
 * objects inside hash sets.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.snapfile.api.StorageComponentInfo;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents how a storage component can be restored
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StorageComponentRestorePlan implements Serializable
{
	private StorageComponentInfo storageComponentInfo;
	
	@XmlElementWrapper(name = "restoreMechanisms", nillable = true)
	@XmlElement(name = "restoreMechanism")
	private Set<RestoreMechanism> restoreMechanisms;
	
	@XmlElementWrapper(name = "unsatisfiedRequirements", nillable = true)
	@XmlElement(name = "unsatisfiedRequirement")
	private Set<RestoreMechanismRequirement> unsatisfiedRequirements;
	
	public StorageComponentRestorePlan()
	{
		// Do nothing
	}
	
	/**
	 * Both sets are copied and then wrapped read-only, so the caller's sets can change afterwards
	 * without affecting this plan. Null sets throw NullPointerException, while a null component
	 * info is stored as is.
	 */
	public StorageComponentRestorePlan(StorageComponentInfo storageComponentInfo, Set<RestoreMechanism> restoreMechanisms, Set<RestoreMechanismRequirement> unsatisfiedRequirements)
	{
		this.storageComponentInfo = storageComponentInfo;
		this.restoreMechanisms = Collections.unmodifiableSet(new HashSet<RestoreMechanism>(restoreMechanisms));
		this.unsatisfiedRequirements = Collections.unmodifiableSet(new HashSet<RestoreMechanismRequirement>(unsatisfiedRequirements));
	}
	
	/**
	 * Gets the information about the storage component, whose restore plans are stored in this object
	 * 
	 * @return The storage component info
	 */
	public StorageComponentInfo getStorageComponentInfo()
	{
		return storageComponentInfo;
	}
	
	public void setStorageComponentInfo(StorageComponentInfo storageComponentInfo)
	{
		this.storageComponentInfo = storageComponentInfo;
	}
	
	/**
	 * Gets the mechanisms that can be used to restore the storage component.
	 * 
	 * @return The mechanisms
	 */
	public Set<RestoreMechanism> getRestoreMechanisms()
	{
		return restoreMechanisms;
	}
	
	/**
	 * Stores the set as given, with no copy or read-only wrapper, unlike the constructor; the same
	 * holds for the other setters.
	 */
	public void setRestoreMechanisms(Set<RestoreMechanism> restoreMechanisms)
	{
		this.restoreMechanisms = restoreMechanisms;
	}
	
	/**
	 * @return Requirements that are not satisfied for the storage component
	 */
	public Set<RestoreMechanismRequirement> getUnsatisfiedRequirements()
	{
		return unsatisfiedRequirements;
	}
	
	public void setUnsatisfiedRequirements(Set<RestoreMechanismRequirement> unsatisfiedRequirements)
	{
		this.unsatisfiedRequirements = unsatisfiedRequirements;
	}
	
	@Override
	public int hashCode()
	{
		// All three fields feed the hash. Changing any of them through a setter while the plan
		// sits in a HashSet, as it does inside RestorePlan, leaves the plan under a stale hash.
		return new HashCodeBuilder().append(storageComponentInfo).append(restoreMechanisms).append(unsatisfiedRequirements).toHashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof StorageComponentRestorePlan)
		{
			if (this == obj)
			{
				return true;
			}
			
			StorageComponentRestorePlan other = (StorageComponentRestorePlan) obj;
			// Because mechanisms and requirements take part, two plans for the same component with
			// different mechanisms are distinct set members. That is why RestorePlan checks
			// component uniqueness separately.
			return new EqualsBuilder().append(storageComponentInfo, other.storageComponentInfo).append(restoreMechanisms, other.restoreMechanisms).append(unsatisfiedRequirements, other.unsatisfiedRequirements).isEquals();
		}
		
		return false;
	}
}
