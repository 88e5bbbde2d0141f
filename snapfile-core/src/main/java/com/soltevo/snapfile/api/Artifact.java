/*
 * Base for handles that wrap one opaque string, which JAXB binds field by field.
 */
package com.soltevo.snapfile.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Artifact {
	private String opaque;

	/**
	 * The package-private constructors let only classes in this package, such as its subclasses,
	 * create instances.
	 */
	Artifact() {
	}

	Artifact(String opaque) {
		this.opaque = opaque;
	}

	public String getOpaque() {
		return opaque;
	}

	protected void setOpaque(String opaque) {
		this.opaque = opaque;
	}

	@Override
	public int hashCode() {
		return getOpaque().hashCode();
	}

	/**
	 * Equality and hash depend only on the opaque string, so artifacts of different subclasses
	 * with the same string compare equal; both calls need the string to be set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Artifact)) {
			return false;
		}
		Artifact other = (Artifact) obj;
		return getOpaque().equals(other.getOpaque());
	}
}
