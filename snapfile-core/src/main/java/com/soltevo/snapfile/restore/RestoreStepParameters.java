/*
 * Carries the options one restore operation hands to every step and step constructor: the restore
 * specification, which components may or may not be reverted, the volume restore mode, overrides
 * and dataset protection parameters. The constructor swaps missing sets, mode and overrides for
 * defaults, so those getters never return null, while the specification and protection parameters
 * stay nullable. Equality and hashing cover all six fields, so two instances built from equal
 * inputs compare equal.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.api.restore.RestoreOverrides;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class RestoreStepParameters
{
	private final RestoreSpecification		  restoreSpecification;
	private final Set<StorageComponent>		revertibleStorageComponents;
	private final Set<StorageComponent>		nonRevertibleStorageComponents;
	private final VolumeRestoreMode           volumeRestoreMode;
	private final RestoreOverrides            restoreOverrides;

	private final DatasetProtectionParameters datasetProtectionParameters;

	public RestoreStepParameters(RestoreSpecification restoreSpecification, Set<StorageComponent> revertibleStorageComponents
		, Set<StorageComponent> nonRevertibleStorageComponents, VolumeRestoreMode volumeRestoreMode, RestoreOverrides restoreOverrides
		, DatasetProtectionParameters datasetProtectionParameters)
	{
		this.restoreSpecification = restoreSpecification;

		// Null becomes an empty set, so passing null and passing an empty set give equal
		// parameters; otherwise the caller's set is wrapped in a read-only view rather than
		// copied, so later changes the caller makes to it still show here.
		this.revertibleStorageComponents = (revertibleStorageComponents == null ? Collections.<StorageComponent> emptySet()
			: Collections.unmodifiableSet(revertibleStorageComponents));

		this.nonRevertibleStorageComponents = (nonRevertibleStorageComponents == null ? Collections.<StorageComponent> emptySet()
			: Collections.unmodifiableSet(nonRevertibleStorageComponents));

		// These defaults let steps read the mode and the overrides without null checks.
		this.volumeRestoreMode = volumeRestoreMode == null ? VolumeRestoreMode.OFF : volumeRestoreMode;
		this.restoreOverrides = restoreOverrides == null ? new RestoreOverrides() : restoreOverrides;

		this.datasetProtectionParameters = datasetProtectionParameters;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same six fields that equals compares, which keeps the hashCode and equals
		// contract; the two seeds are fixed constants for HashCodeBuilder.
		return new HashCodeBuilder(-75112631, 1657096277).append(datasetProtectionParameters).append(restoreSpecification)
			.append(revertibleStorageComponents).append(nonRevertibleStorageComponents).append(volumeRestoreMode)
			.append(restoreOverrides).toHashCode();
	}

	@Override
	public boolean equals(Object object)
	{
		// A null argument fails instanceof and returns false.
		if ( !(object instanceof RestoreStepParameters))
			return false;

		RestoreStepParameters rhs = (RestoreStepParameters) object;
		return new EqualsBuilder().append(datasetProtectionParameters, rhs.datasetProtectionParameters)
			.append(restoreSpecification, rhs.restoreSpecification).append(revertibleStorageComponents, rhs.revertibleStorageComponents)
			.append(nonRevertibleStorageComponents, rhs.nonRevertibleStorageComponents).append(volumeRestoreMode, rhs.volumeRestoreMode)
			.append(restoreOverrides, rhs.restoreOverrides).isEquals();
	}

	
	public DatasetProtectionParameters getDatasetProtectionParameters()
	{
		return datasetProtectionParameters;
	}

	/**
	 * @return the restoreSpecification
	 */
	public RestoreSpecification getRestoreSpecification()
	{
		return restoreSpecification;
	}

	/**
	 * @return the revertibleStorageComponents
	 */
	public Set<StorageComponent> getRevertibleStorageComponents()
	{
		return revertibleStorageComponents;
	}

	/**
	 * @return the nonRevertibleStorageComponents
	 */
	public Set<StorageComponent> getNonRevertibleStorageComponents()
	{
		return nonRevertibleStorageComponents;
	}

	public RestoreOverrides getRestoreOverrides()
	{
		return restoreOverrides;
	}

	public VolumeRestoreMode getVolumeRestoreMode()
	{
		return volumeRestoreMode;
	}

	/**
	 * A missing set of dataset protection parameters is what marks a restore as coming from
	 * primary; the graph factory's alternate-location check looks at the mappings only when this
	 * returns false.
	 */
	public boolean isFromPrimary()
	{
		return (datasetProtectionParameters ==null);
	}


}
