package com.soltevo.snapfile.api.restore;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * A restore requirement is information that suggests or prevents the use of a particular restore
 * mechanism, e.g., other files exist that might be overwritten together with the requested file.
 */
@XmlSeeAlso({
        // JAXB learns the concrete subclasses of this abstract type only from this list; a new
        // subclass must be reachable from it to marshal or unmarshal.
        AltLocationRestoreMechanismRequirement.class,
        ForeignFileRestoreMechanismRequirement.class,
        ForeignFileSystemRestoreMechanismRequirement.class,
        ForeignHostVolumeRestoreMechanismRequirement.class,
        VolumeRestoreDisabledRestoreMechanismRequirement.class,
        VolumeRestoreMechanismRequirement.class,
        VolumeRestoreNotAvailableRestoreMechanismRequirement.class })
public abstract class RestoreMechanismRequirement implements Serializable {

    public abstract String getType();

    public abstract boolean isOverridable();

    public abstract RestoreMechanism getRequiredBy();

    public abstract String getDescription();
}
