/*
 * Holds one resolved alternate location for a restore: the absolute path that data is copied from
 * or to, the base location that path sits under, and how the location is to be used. Instances are
 * built by the lookups in AltLocationUtils and serve as map keys in the copy steps, so equality
 * and hashing cover all three fields.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.snapfile.api.restore.mapping.AlternateLocationUseType;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

class AltLocation {

    private final String absoluteAlternateLocation;
    /**
     * For file and raw mappings this is the same path as the absolute location; for a file found
     * through a mount-point mapping it is the mapped mount point.
     */
    private final String baseAlternateLocation;
    private final AlternateLocationUseType use;


    public AltLocation(String absoluteAlternateLocation, String baseAlternateLocation, AlternateLocationUseType use) {
        this.absoluteAlternateLocation = absoluteAlternateLocation;
        this.baseAlternateLocation = baseAlternateLocation;
        this.use = use;
    }


    public String getAbsoluteAlternateLocation() {
        return absoluteAlternateLocation;
    }

    public String getBaseAlternateLocation() {
        return baseAlternateLocation;
    }


    public AlternateLocationUseType getUse() {
        return use;
    }


    /**
     * Covers the same three fields as equals, which keeps AltLocation valid as a HashMap key.
     */
    public int hashCode() {
        return new HashCodeBuilder()
                .append(absoluteAlternateLocation)
                .append(baseAlternateLocation)
                .append(use)
                .toHashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof AltLocation) {
            if (this == obj) {
                return true;
            }
            final AltLocation other = (AltLocation) obj;
            return new EqualsBuilder()
                    .append(absoluteAlternateLocation, other.absoluteAlternateLocation)
                    .append(baseAlternateLocation, other.baseAlternateLocation)
                    .append(use, other.use)
                    .isEquals();
        }
        return false;
    }

    /**
     * Only the two paths are printed, so two instances that differ only in use print the same.
     */
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append(absoluteAlternateLocation)
                .append(baseAlternateLocation)
                .toString();
    }

}
