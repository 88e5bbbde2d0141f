package com.soltevo.snapfile.api.connect.mapping;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Maps a source storage component (by its absolute identifier) to the name under which its copy from a snapshot is
 * connected. When no snapshot is given, the mapping applies to the first snapshot connected for the source.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mapping", propOrder = {"source", "destination", "snapshot"})
public class Mapping implements Serializable {

	// Marked required in the generated schema, as is destination; snapshot is not, so it may be
	// null.
	@XmlElement(required = true)
	protected String source;
	@XmlElement(required = true)
	protected String destination;
	// Null selects the first snapshot connected for the source.
	protected String snapshot;

	public String getSource() {
		return source;
	}

	public void setSource(String value) {
		this.source = value;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String value) {
		this.destination = value;
	}

	public String getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(String value) {
		this.snapshot = value;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

	@Override
	public boolean equals(final Object that) {
		// Reflection compares every field, so a mapping with a null snapshot never equals one that
		// names a snapshot, even if that is the same first snapshot.
		return EqualsBuilder.reflectionEquals(this, that);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal mappings hash alike in sets and map keys.
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
