/*
 * Restore requirement stating that a storage-side file restore must target an alternate location
 * under a base path. The requirement is never overridable. Its identity rests only on that base
 * path, which is also the one argument of its localized description.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
public class AltLocationRestoreMechanismRequirement extends RestoreMechanismRequirement {
    public static final String TYPE = "AltLocation";

    private String baseAlternateLocation;

    /**
     * The base location stays null until unmarshalling sets the field.
     */
    public AltLocationRestoreMechanismRequirement() {
        // for JAXB
    }

    public AltLocationRestoreMechanismRequirement(final String baseAlternateLocation) {
        super();
        this.baseAlternateLocation = baseAlternateLocation;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // The base location is the single message argument and is passed even when it is null.
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_ALT_LOCATION,
                new Object[] { baseAlternateLocation });
    }

    @Override
    public RestoreMechanism getRequiredBy() {
        return RestoreMechanism.StorageSideFileRestore;
    }

    @Override
    public boolean isOverridable() {
        // This requirement returns false for every instance, unlike the requirements that store an
        // overridable flag per instance.
        return false;
    }

    public String getBaseAlternateLocation() {
        return baseAlternateLocation;
    }

    public void setBaseAlternateLocation(String baseAlternateLocation) {
        this.baseAlternateLocation = baseAlternateLocation;
    }

    @Override
    public int hashCode() {
        // Only the base location is hashed, which matches equals. Two instances with the same path
        // hash alike, and so do two instances whose path is null.
        return new HashCodeBuilder().append(this.baseAlternateLocation).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // The instanceof test also returns false for null. A subclass instance can compare equal
        // when its base path matches.
        if (obj instanceof AltLocationRestoreMechanismRequirement) {
            if (this == obj) {
                return true;
            }
            final AltLocationRestoreMechanismRequirement rhs = (AltLocationRestoreMechanismRequirement) obj;
            return new EqualsBuilder().append(this.baseAlternateLocation, rhs.baseAlternateLocation).isEquals();
        } else {
            return false;
        }
    }
}
