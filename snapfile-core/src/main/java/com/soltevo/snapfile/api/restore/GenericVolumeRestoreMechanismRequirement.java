package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Indicates that SnapDrive reported a failed volume restore check that has no more specific requirement.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GenericVolumeRestoreMechanismRequirement extends VolumeRestoreMechanismRequirement {
    /**
     * Returned by getType for every instance of this class.
     */
    public static final String TYPE = "Generic";

    /** Class name of the SnapDrive check result that failed. */
    private String checkResultType;

    public GenericVolumeRestoreMechanismRequirement() {
        // for JAXB
    }

    public GenericVolumeRestoreMechanismRequirement(final StorageComponentInfo volume, final boolean overridable,
            final String checkResultType) {
        super(volume, overridable);
        // Kept as a full class name; only getDescription shortens it.
        this.checkResultType = checkResultType;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Only the short class name is shown, e.g. "a.b.VolumeCheck" appears as "VolumeCheck".
        // Needs a volume, so it fails on an instance left empty by the no-argument constructor.
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_GENERIC, getVolume().getAbsoluteIdentifier(),
                ClassUtils.getShortClassName(checkResultType));
    }

    public String getCheckResultType() {
        return checkResultType;
    }

    public void setCheckResultType(final String checkResultType) {
        this.checkResultType = checkResultType;
    }

    @Override
    public int hashCode() {
        // Adds checkResultType to the base hash, matching the fields equals compares.
        return new HashCodeBuilder().appendSuper(super.hashCode()).append(checkResultType).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // The instanceof test comes before the cast, so other types give false instead of
        // throwing.
        return obj instanceof GenericVolumeRestoreMechanismRequirement && super.equals(obj)
                && new EqualsBuilder().append(checkResultType,
                        ((GenericVolumeRestoreMechanismRequirement) obj).checkResultType).isEquals();
    }
}
