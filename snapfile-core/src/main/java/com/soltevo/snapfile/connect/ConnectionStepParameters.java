/*
 * Carries the options that connection steps are built with. Equality and hashing ignore the
 * persist flag, which is the only value that can change after construction.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ConnectionStepParameters {
	private final DatasetProtectionParameters datasetProtectionParameters;
	private final SpaceReservation spaceReservation;
	private final ConnectMappings connectMappings;
	/**
	 * Left out of equals and hashCode, so two parameter objects that differ only in persist
	 * compare equal and hash alike.
	 */
	private boolean persist;
	
	public ConnectionStepParameters(ConnectMappings connectMappings, SpaceReservation spaceReservation, DatasetProtectionParameters datasetProtectionParameters, boolean persist) {
		super();
		this.datasetProtectionParameters = datasetProtectionParameters;
		this.spaceReservation = spaceReservation;
		// A null mapping is replaced by a new ConnectMappings, so getConnectMappings never returns
		// null.
		this.connectMappings = connectMappings == null ? new ConnectMappings() : connectMappings;
		this.persist = persist;
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder needs an odd initial value and an odd multiplier. The same three fields
		// as in equals are appended, so equal objects get equal hashes.
		return new HashCodeBuilder(-75112631, 1657096277).append(datasetProtectionParameters).append(spaceReservation).append(connectMappings).toHashCode();
	}

	@Override
	public boolean equals(Object object) {
		// This also returns false for null, because instanceof is false for null.
		if (!(object instanceof ConnectionStepParameters)) {
			return false;
		}
		ConnectionStepParameters rhs = (ConnectionStepParameters) object;
		return new EqualsBuilder().append(datasetProtectionParameters, rhs.datasetProtectionParameters).append(spaceReservation, rhs.spaceReservation).append(connectMappings, rhs.connectMappings).isEquals();
	}

	public DatasetProtectionParameters getDatasetProtectionParameters() {
		return datasetProtectionParameters;
	}

	public SpaceReservation getSpaceReservation() {
		return spaceReservation;
	}
	
	public ConnectMappings getConnectMappings() {
		return connectMappings;
	}

	public boolean isPersist() {
		return persist;
	}

	public void setPersist(boolean persist) {
		this.persist = persist;
	}
}
