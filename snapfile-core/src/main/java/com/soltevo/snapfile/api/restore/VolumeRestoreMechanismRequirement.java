/*
 * Abstract base for restore requirements that concern one storage volume and are always reported
 * against the volume restore mechanism. It holds the volume and an overridable flag, both settable
 * after the no-arg constructor so JAXB can bind them. Equality, hashing and the string form are
 * built from those two fields; the text description comes from getDescription, which this class
 * does not define.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.snapfile.api.StorageComponentInfo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Represents the volume of the originating restore operation
 * that is relevant to a specific capability.
 * 
 */
@XmlAccessorType( XmlAccessType.FIELD )
@XmlSeeAlso( {
        // Lists the concrete subclasses so JAXB knows them when it binds a field declared with
        // this abstract type.
        GenericVolumeRestoreMechanismRequirement.class,
        MinimumSnapDriveVolumeRestoreMechanismRequirement.class,
        RootVolumeRestoreMechanismRequirement.class,
        SetVolumeRestoreMechanismRequirement.class,
        SnapMirrorVolumeRestoreMechanismRequirement.class,
        SnapVaultVolumeRestoreMechanismRequirement.class } )
public abstract class VolumeRestoreMechanismRequirement extends RestoreMechanismRequirement {

    private StorageComponentInfo volume;

    // Returned by isOverridable; it stays false unless set through the constructor or the setter.
    private boolean overridable;

    public VolumeRestoreMechanismRequirement() {
        // just here for JAX-B
    }

    public VolumeRestoreMechanismRequirement( final StorageComponentInfo volume, final boolean overridable ) {
        this.volume = volume;
        this.overridable = overridable;
    }

    public StorageComponentInfo getVolume() {
        return volume;
    }

    public void setVolume( final StorageComponentInfo volume ) {
        this.volume = volume;
    }

    @Override
    public RestoreMechanism getRequiredBy() {
        // Fixed here for every subclass, so a subclass need not override it.
        return RestoreMechanism.VolumeRestore;
    }

    @Override
    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable( final boolean overridable ) {
        this.overridable = overridable;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so objects that compare equal also get equal hash
        // codes.
        return new HashCodeBuilder().append( volume ).append( overridable ).toHashCode();
    }

    @Override
    public boolean equals( final Object obj ) {
        // Any instance of this type passes, even one of a different subclass, so two subclasses
        // with the same volume and flag compare equal; null fails the instanceof test and returns
        // false.
        if ( obj instanceof VolumeRestoreMechanismRequirement ) {
            if ( this == obj )
                return true;

            final VolumeRestoreMechanismRequirement other = (VolumeRestoreMechanismRequirement) obj;

            return new EqualsBuilder().append( this.volume, other.volume ).append( this.overridable, other.overridable ).isEquals();
        }

        return false;
    }

    @Override
    public String toString() {
        return new ToStringBuilder( this, ToStringStyle.SHORT_PREFIX_STYLE ).append( volume ).append( overridable ).append( getDescription() )
                .toString();
    }

}
