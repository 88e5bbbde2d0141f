/*
 * Groups restore requirements by the mechanism each is required by, and orders the groups. split
 * builds one group per distinct mechanism from a flat requirement set, and each group holds its
 * requirements as a read-only view. Groups are JAXB-bound, are equal by mechanism and requirement
 * set, and sort by mechanism, then larger sets first.
 */
package com.soltevo.snapfile.api.restore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@XmlAccessorType(XmlAccessType.FIELD)
@edu.umd.cs.findbugs.annotations.SuppressWarnings("Eq")
public class RestoreMechanismRequirementGroup implements Comparable<RestoreMechanismRequirementGroup> {

	private RestoreMechanism requiredBy;
	@XmlElementWrapper(name = "restoreMechanismRequirements", nillable = true)
	@XmlElement(name = "restoreMechanismRequirement")
	private Set<RestoreMechanismRequirement> restoreMechanismRequirements;

	/**
	 * No-argument constructor for JAXB. Both fields stay null, so compareTo throws
	 * NullPointerException until a set is assigned.
	 */
	public RestoreMechanismRequirementGroup() {
	}

	/**
	 * The stored set is an unmodifiable view over the caller's set, so later changes to that set
	 * still show through it.
	 */
	protected RestoreMechanismRequirementGroup(RestoreMechanism requiredBy,
			Set<RestoreMechanismRequirement> restoreMechanismRequirements) {
		this.requiredBy = requiredBy;
		// this is read-only in the API
		this.restoreMechanismRequirements = Collections.unmodifiableSet(restoreMechanismRequirements);
	}

	public RestoreMechanism getRequiredBy() {
		return requiredBy;
	}

	public void setRequiredBy(RestoreMechanism requiredBy) {
		this.requiredBy = requiredBy;
	}

	public Set<RestoreMechanismRequirement> getRestoreMechanismRequirements() {
		return restoreMechanismRequirements;
	}

	/**
	 * Stores the set as given, without the read-only wrapping the constructor applies.
	 */
	public void setRestoreMechanismRequirements(Set<RestoreMechanismRequirement> restoreMechanismRequirements) {
		this.restoreMechanismRequirements = restoreMechanismRequirements;
	}

	/**
	 * Example: requirements A and B required by VolumeRestore and C by AlternateLocation yield two
	 * groups, {A,B} and {C}. An empty input gives an empty set. A null mechanism becomes its own
	 * group, since HashMap accepts a null key.
	 */
	public static Set<RestoreMechanismRequirementGroup> split(
			Set<RestoreMechanismRequirement> restoreMechanismRequirements) {
		Map<RestoreMechanism, Set<RestoreMechanismRequirement>> groupMap = new HashMap<RestoreMechanism, Set<RestoreMechanismRequirement>>();
		for (RestoreMechanismRequirement requirement : restoreMechanismRequirements) {
			Set<RestoreMechanismRequirement> splitRequirements = groupMap.get(requirement.getRequiredBy());
			if (splitRequirements == null) {
				// Each mechanism gets a fresh HashSet, so the group's read-only view wraps a set
				// no caller holds.
				splitRequirements = new HashSet<RestoreMechanismRequirement>();
				groupMap.put(requirement.getRequiredBy(), splitRequirements);
			}
			splitRequirements.add(requirement);
		}
		Set<RestoreMechanismRequirementGroup> groups = new HashSet<RestoreMechanismRequirementGroup>();
		for (Map.Entry<RestoreMechanism, Set<RestoreMechanismRequirement>> groupMapEntry : groupMap.entrySet()) {
			groups.add(new RestoreMechanismRequirementGroup(groupMapEntry.getKey(), groupMapEntry.getValue()));
		}
		// this is read-only in the API
		return Collections.unmodifiableSet(groups);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(requiredBy).append(restoreMechanismRequirements).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RestoreMechanismRequirementGroup) {
			if (this == obj) {
				return true;
			}
			RestoreMechanismRequirementGroup other = (RestoreMechanismRequirementGroup) obj;
			return new EqualsBuilder().append(requiredBy, other.requiredBy)
					.append(restoreMechanismRequirements, other.restoreMechanismRequirements).isEquals();
		}
		return false;
	}

	/**
	 * Sorts by mechanism in declaration order, then by set size descending, then by set hash code.
	 * Example: two VolumeRestore groups of sizes 3 and 1 compare -3 against -1, so the size-3
	 * group comes first.
	 */
	@Override
	public int compareTo(RestoreMechanismRequirementGroup other) {
		return new CompareToBuilder().append(requiredBy, other.requiredBy)
				// larger sets sort ahead of smaller sets
				.append(-restoreMechanismRequirements.size(), -other.restoreMechanismRequirements.size())
				.append(restoreMechanismRequirements.hashCode(), other.restoreMechanismRequirements.hashCode())
				.toComparison();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append(requiredBy)
				.append(restoreMechanismRequirements).toString();
	}

}
