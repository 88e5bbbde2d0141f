/*
 * Holds the parameters for protecting a dataset (name, backup version, backup copy id and
 * temporary volume on the primary) in final fields, compared by value through commons-lang
 * builders. Any field may be null, and EqualsBuilder and HashCodeBuilder treat two nulls as equal.
 */
package com.soltevo.snapfile.dataset;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class DatasetProtectionParameters {

	private final String datasetName;
	private final Integer backupVersion;
	private final Integer backupCopyId;
	private final String tempVolumeOnPrimary;
	
	public DatasetProtectionParameters(String datasetName, Integer backupVersion, Integer backupCopyId, String tempVolumeOnPrimary) {
		this.datasetName = datasetName;
		this.backupVersion = backupVersion;
		this.backupCopyId = backupCopyId;
		this.tempVolumeOnPrimary = tempVolumeOnPrimary;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public Integer getBackupCopyId() {
		return backupCopyId;
	}

	public Integer getBackupVersion() {
		return backupVersion;
	}

	public String getTempVolumeOnPrimary() {
		return tempVolumeOnPrimary;
	}

	@Override
	public boolean equals(Object object) {
		// instanceof is false for null, so equals(null) returns false, while a subclass instance
		// can still compare equal to this class.
		if (!(object instanceof DatasetProtectionParameters)) {
			return false;
		}
		DatasetProtectionParameters rhs = (DatasetProtectionParameters) object;
		return new EqualsBuilder().
				append(this.backupCopyId, rhs.backupCopyId).
				append(this.datasetName, rhs.datasetName).
				append(this.backupVersion, rhs.backupVersion).
				append(this.backupCopyId, rhs.backupCopyId).
				append(this.tempVolumeOnPrimary, rhs.tempVolumeOnPrimary).
				isEquals();
	}

	@Override
	public int hashCode() {
		// Equal objects hash alike because the same fields are appended here as in equals;
		// HashCodeBuilder requires both seed numbers to be odd.
		return new HashCodeBuilder(559751007, -265179405).
				append(backupCopyId).
				append(datasetName).
				append(backupVersion).
				append(backupCopyId).
				append(tempVolumeOnPrimary).
				toHashCode();
	}
}
