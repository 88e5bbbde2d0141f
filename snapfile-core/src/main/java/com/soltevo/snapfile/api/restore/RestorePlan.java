package com.soltevo.snapfile.api.restore;

import com.soltevo.snapfile.api.StorageComponentInfo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a plan for how to restore a set of file system objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestorePlan implements Serializable
{
	/**
	 * The wrapper is nillable, so a null set and an empty set stay distinct after an XML round
	 * trip.
	 */
	@XmlElementWrapper(name = "storageComponentRestorePlans", nillable = true)
	@XmlElement(name = "storageComponentRestorePlan")
	private Set<StorageComponentRestorePlan> storageComponentRestorePlans;
	
	/**
	 * Used for JAXB and deserialization. The plan set stays null until
	 * setStorageComponentRestorePlans is called.
	 */
	public RestorePlan()
	{
		// Do nothing
	}
	
	public RestorePlan(Set<StorageComponentRestorePlan> storageComponentRestorePlans)
	{
		// The input is copied into a read-only set, so later changes to the caller's set do not
		// reach this plan. A null argument throws NullPointerException.
		this.storageComponentRestorePlans = Collections.unmodifiableSet(new HashSet<StorageComponentRestorePlan>(storageComponentRestorePlans));
		// Set membership compares whole component plans. Two plans for the same component with
		// different mechanisms both survive the copy, and this check rejects them.
		ensureUniqueStorageComponentInfos(storageComponentRestorePlans);
	}
	
	/**
	 * Ensures that there is at most one storage component restore plan for each storage component info
	 * 
	 * @param storageComponentRestorePlans
	 *            Storage component restore plans
	 */
	private void ensureUniqueStorageComponentInfos(Set<StorageComponentRestorePlan> storageComponentRestorePlans)
	{
		// The TreeSet uses the natural ordering of StorageComponentInfo, so "same component" means
		// compareTo returns 0.
		SortedSet<StorageComponentInfo> storageComponentInfos = new TreeSet<StorageComponentInfo>();
		for (StorageComponentRestorePlan plan : storageComponentRestorePlans)
		{
			// The first repeated component raises IllegalArgumentException naming its absolute
			// identifier.
			if (storageComponentInfos.contains(plan.getStorageComponentInfo()))
			{
				throw new IllegalArgumentException("Multiple restore plans found for " + plan.getStorageComponentInfo().getAbsoluteIdentifier());
			}
			
			storageComponentInfos.add(plan.getStorageComponentInfo());
		}
	}
	
	/**
	 * Gets the restore plans for the storage components in this restore plan
	 * 
	 * @return The restore plans
	 */
	public Set<StorageComponentRestorePlan> getStorageComponentRestorePlans()
	{
		return storageComponentRestorePlans;
	}
	
	public void setStorageComponentRestorePlans(Set<StorageComponentRestorePlan> storageComponentRestorePlans)
	{
		this.storageComponentRestorePlans = storageComponentRestorePlans;
	}
	
	/**
	 * Gets a map lists with each possible combination of {@link RestoreMechanism restore mechanisms} and the
	 * {@link StorageComponentInfo storage components} that can/need to be restored using them
	 * 
	 * @return Map (never null) from sets of restore mechanisms to sets of storage components
	 */
	public SortedMap<Set<RestoreMechanism>, SortedSet<StorageComponentInfo>> getRestoreMechanismMap()
	{
		// Keys are compared with RestoreMechanismSetComparator, so mechanism sets it treats as
		// equal share one entry. Iteration follows that order.
		SortedMap<Set<RestoreMechanism>, SortedSet<StorageComponentInfo>> restoreMechanismMap = new TreeMap<Set<RestoreMechanism>, SortedSet<StorageComponentInfo>>(new RestoreMechanismSetComparator());
		for (StorageComponentRestorePlan storageComponentRestorePlan : storageComponentRestorePlans)
		{
			Set<RestoreMechanism> storageComponentRestoreMechanisms = storageComponentRestorePlan.getRestoreMechanisms();
			
			// This groups components by identical mechanism set. For example, A {X}, B {X} and C
			// {Y} give {X} -> {A, B} and {Y} -> {C}.
			SortedSet<StorageComponentInfo> storageComponentInfos = restoreMechanismMap.get(storageComponentRestoreMechanisms);
			if (storageComponentInfos == null)
			{
				storageComponentInfos = new TreeSet<StorageComponentInfo>();
				restoreMechanismMap.put(storageComponentRestoreMechanisms, storageComponentInfos);
			}
			
			storageComponentInfos.add(storageComponentRestorePlan.getStorageComponentInfo());
		}
		
		return Collections.unmodifiableSortedMap(restoreMechanismMap);
	}
	
	/**
	 * Gets a map of all possible lists of {@link RestoreMechanismRequirement unsatisfied requirements} within each
	 * {@link RestoreMechanismRequirementGroup group} and the {@link StorageComponentInfo storage components} that can
	 * only be restored after manual intervention to satisfy the requirements
	 * 
	 * @return Map (never null) from sets of unsatisfied requirements to sets of storage components
	 */
	public SortedMap<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>> getUnsatisfiedRequirementsMap()
	{
		// This is a three-step pipeline. Example: R1 and R2 on components {A, B}, and R3 on {A}.
		// Step one gives R1 -> {A, B}, R2 -> {A, B} and R3 -> {A}. Step two gives {A, B} -> {R1,
		// R2} and {A} -> {R3}. Step three splits each requirement set into groups.
		Map<RestoreMechanismRequirement, SortedSet<StorageComponentInfo>> requirementToComponentsMap = getRequirementToComponentsMap();
		Map<SortedSet<StorageComponentInfo>, Set<RestoreMechanismRequirement>> normalizedRequirementToComponentsMap = normalizeRequirementToComponentsMap(requirementToComponentsMap);
		SortedMap<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>> unsatisfiedRequirementsMap = splitNormalizedRequirementToComponentsMap(normalizedRequirementToComponentsMap);
		
		return Collections.unmodifiableSortedMap(unsatisfiedRequirementsMap);
	}
	
	/**
	 * @return Map (never null) from requirements to sets of storage components
	 */
	private Map<RestoreMechanismRequirement, SortedSet<StorageComponentInfo>> getRequirementToComponentsMap()
	{
		// Equal requirements reported by different components collapse into one key, per
		// RestoreMechanismRequirement equals and hashCode.
		Map<RestoreMechanismRequirement, SortedSet<StorageComponentInfo>> requirementToComponentsMap = new HashMap<RestoreMechanismRequirement, SortedSet<StorageComponentInfo>>();
		for (StorageComponentRestorePlan storageComponentRestorePlan : storageComponentRestorePlans)
		{
			Set<RestoreMechanismRequirement> unsatisfiedRequirements = storageComponentRestorePlan.getUnsatisfiedRequirements();
			for (RestoreMechanismRequirement requirement : unsatisfiedRequirements)
			{
				SortedSet<StorageComponentInfo> storageComponentInfos = requirementToComponentsMap.get(requirement);
				if (storageComponentInfos == null)
				{
					storageComponentInfos = new TreeSet<StorageComponentInfo>();
					requirementToComponentsMap.put(requirement, storageComponentInfos);
				}
				
				// A component with no unsatisfied requirements never appears in this map.
				storageComponentInfos.add(storageComponentRestorePlan.getStorageComponentInfo());
			}
		}
		return requirementToComponentsMap;
	}
	
	/**
	 * @param requirementToComponentsMap
	 *            Requirement to storage components map
	 * @return Normalized map (never null) with set of storage components as key and set of requirements as value
	 */
	private Map<SortedSet<StorageComponentInfo>, Set<RestoreMechanismRequirement>> normalizeRequirementToComponentsMap(Map<RestoreMechanismRequirement, SortedSet<StorageComponentInfo>> requirementToComponentsMap)
	{
		// Component sets are hash keys, so equal sets share an entry. A key set must not be
		// changed after insertion, because its hash depends on its content.
		Map<SortedSet<StorageComponentInfo>, Set<RestoreMechanismRequirement>> normalizedRequirementToComponentsMap = new HashMap<SortedSet<StorageComponentInfo>, Set<RestoreMechanismRequirement>>();
		for (Map.Entry<RestoreMechanismRequirement, SortedSet<StorageComponentInfo>> requirementToComponentsMapEntry : requirementToComponentsMap.entrySet())
		{
			Set<RestoreMechanismRequirement> unsatisfiedRequirements = normalizedRequirementToComponentsMap.get(requirementToComponentsMapEntry.getValue());
			if (unsatisfiedRequirements == null)
			{
				unsatisfiedRequirements = new HashSet<RestoreMechanismRequirement>();
				normalizedRequirementToComponentsMap.put(requirementToComponentsMapEntry.getValue(), unsatisfiedRequirements);
			}
			
			unsatisfiedRequirements.add(requirementToComponentsMapEntry.getKey());
		}
		return normalizedRequirementToComponentsMap;
	}
	
	/**
	 * Splits the normalized requirements map into groups of unsatisfied requirements
	 * 
	 * @param normalizedRequirementToComponentsMap
	 *            Normalized requirement to components map
	 * @return A sorted map where each key is a group of unsatisfied requirements and each value is a sorted set of
	 *         StorageComponentInfos affected by the unsatisfied requirements in the key
	 */
	private SortedMap<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>> splitNormalizedRequirementToComponentsMap(Map<SortedSet<StorageComponentInfo>, Set<RestoreMechanismRequirement>> normalizedRequirementToComponentsMap)
	{
		// Groups are ordered by their natural ordering, and groups that compare equal share one
		// entry.
		SortedMap<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>> unsatisfiedRequirementsMap = new TreeMap<RestoreMechanismRequirementGroup, SortedSet<StorageComponentInfo>>();
		for (Map.Entry<SortedSet<StorageComponentInfo>, Set<RestoreMechanismRequirement>> normalizedRequirementToComponentsMapEntry : normalizedRequirementToComponentsMap.entrySet())
		{
			Set<RestoreMechanismRequirementGroup> splitGroups = RestoreMechanismRequirementGroup.split(normalizedRequirementToComponentsMapEntry.getValue());
			for (RestoreMechanismRequirementGroup group : splitGroups)
			{
				SortedSet<StorageComponentInfo> storageComponentInfos = unsatisfiedRequirementsMap.get(group);
				if (storageComponentInfos == null)
				{
					storageComponentInfos = new TreeSet<StorageComponentInfo>();
					unsatisfiedRequirementsMap.put(group, storageComponentInfos);
				}
				
				// Components of every entry that yields an equal group are unioned under that
				// group.
				storageComponentInfos.addAll(normalizedRequirementToComponentsMapEntry.getKey());
			}
		}
		return unsatisfiedRequirementsMap;
	}
	
	/**
	 * Merges the supplied restore plans together into a single restore plan
	 * 
	 * @param restorePlans
	 *            The restore plans to merge
	 * @return The merged restore plan
	 */
	public static RestorePlan merge(Collection<RestorePlan> restorePlans)
	{
		// Equal component plans from several inputs are kept once. Differing plans for the same
		// component make the constructor throw IllegalArgumentException. An empty collection gives
		// an empty plan.
		Set<StorageComponentRestorePlan> storageComponentRestorePlans = new HashSet<StorageComponentRestorePlan>();
		for (RestorePlan restorePlan : restorePlans)
		{
			storageComponentRestorePlans.addAll(restorePlan.getStorageComponentRestorePlans());
		}
		
		return new RestorePlan(storageComponentRestorePlans);
	}
	
	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(storageComponentRestorePlans).toHashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality and hashCode depend only on the set of component plans.
		if (obj instanceof RestorePlan)
		{
			if (this == obj)
			{
				return true;
			}
			
			RestorePlan other = (RestorePlan) obj;
			return new EqualsBuilder().append(storageComponentRestorePlans, other.storageComponentRestorePlans).isEquals();
		}
		
		return false;
	}
}
