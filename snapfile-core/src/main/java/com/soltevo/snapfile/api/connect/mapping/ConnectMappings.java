/*
 * Holds connect mapping settings that JAXB binds to XML through the fields directly: a list of
 * mapping entries, a clone prefix, an auto-mount directory and connect-as details. Equality,
 * hashing and text output are all derived by reflection over every field.
 */
package com.soltevo.snapfile.api.connect.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * propOrder sets the order of the four XML elements, and every bound field must be listed there or
 * JAXB rejects the class.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectMappings", propOrder = {"mapping", "flexClonePrefix", "autoMountDirectory", "connectAs"})
public class ConnectMappings implements Serializable {

	protected List<Mapping> mapping;
	protected String flexClonePrefix;
	protected String autoMountDirectory;
	protected UserGroupConnectInfo connectAs;

	// There is no setter, so callers add entries to the returned live list, which is created empty
	// on first use. Because equals compares fields by reflection, an instance whose list was never
	// requested (still null) does not equal one holding an empty list.
	public List<Mapping> getMapping() {
		if (mapping == null) {
			mapping = new ArrayList<>();
		}
		return this.mapping;
	}

	public String getFlexClonePrefix() {
		return flexClonePrefix;
	}

	public void setFlexClonePrefix(String value) {
		this.flexClonePrefix = value;
	}

	public String getAutoMountDirectory() {
		return autoMountDirectory;
	}

	public void setAutoMountDirectory(String value) {
		this.autoMountDirectory = value;
	}

	public UserGroupConnectInfo getConnectAs() {
		return connectAs;
	}

	public void setConnectAs(UserGroupConnectInfo value) {
		this.connectAs = value;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public boolean equals(final Object that) {
		return EqualsBuilder.reflectionEquals(this, that);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
