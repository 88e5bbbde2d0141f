package com.soltevo.snapfile.api.connect.mapping;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The user and group that should own the connected resources. Either may be omitted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UserGroupConnectInfo", propOrder = {"userName", "groupName"})
public class UserGroupConnectInfo implements Serializable {

	// Neither name is required for XML binding; both may be null.
	protected String userName;
	protected String groupName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String value) {
		this.userName = value;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String value) {
		this.groupName = value;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public boolean equals(final Object that) {
		// Compares both fields by reflection, so a null name and an empty name count as different.
		return EqualsBuilder.reflectionEquals(this, that);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares.
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
