/*
 * Maps requirement type strings to override modes, falling back to a default mode for types with
 * no entry. The constructors build the entry list and run validate, which rejects duplicate types
 * and null modes. As a result, getOverride finds at most one entry per type.
 */
package com.soltevo.snapfile.api.restore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestoreOverrides {

    public static final RestoreMechanismOverrideMode DEFAULT_OVERRIDE_MODE = RestoreMechanismOverrideMode.NONE;

    private RestoreMechanismOverrideMode defaultOverrideMode;

    @XmlElementWrapper(name = "overrides")
    @XmlElement(name = "override")
    private List<RestoreOverride> overrides;

    /**
     * No-argument constructor used by JAXB. It skips validate, so entries read into the list
     * afterwards are not checked.
     */
    public RestoreOverrides() {
        defaultOverrideMode = DEFAULT_OVERRIDE_MODE;
        overrides = new ArrayList<RestoreOverride>();
    }

    public RestoreOverrides(RestoreMechanismOverrideMode defaultOverrideMode,
            List<RestoreOverride> overrides) {
        this.defaultOverrideMode = (defaultOverrideMode == null) ? DEFAULT_OVERRIDE_MODE : defaultOverrideMode;
        // A non-null list is kept by reference, not copied, so later changes to it bypass
        // validate. A null list becomes an immutable empty list.
        this.overrides = overrides == null ? Collections.<RestoreOverride>emptyList() : overrides;
        validate();
    }

    /**
     * Volume overrides are added before LUN overrides. A type named in both arrays makes validate
     * throw the duplicate error.
     */
    public RestoreOverrides(RestoreMechanismOverrideMode defaultOverrideMode, String[] volumeRestoreOverrides,
            String[] lunRestoreOverrides) {
        this.defaultOverrideMode = (defaultOverrideMode == null) ? DEFAULT_OVERRIDE_MODE : defaultOverrideMode;
        overrides = new ArrayList<RestoreOverride>();
        if (volumeRestoreOverrides != null) {
            for (String volumeRestoreOverride : volumeRestoreOverrides) {
                overrides.add(new RestoreOverride(volumeRestoreOverride, RestoreMechanismOverrideMode.VOLUME));
            }
        }
        if (lunRestoreOverrides != null) {
            for (String lunRestoreOverride : lunRestoreOverrides) {
                overrides.add(new RestoreOverride(lunRestoreOverride, RestoreMechanismOverrideMode.LUN));
            }
        }
        validate();
    }

    private void validate() {
        if (defaultOverrideMode == null) {
            throw new IllegalArgumentException("defaultOverrideMode is null");
        }
        Set<String> restoreMechanismRequirementTypes = new HashSet<String>();
        for (RestoreOverride restoreOverride : overrides) {
            // HashSet.add returns false for a type already seen, which turns a repeat into an
            // exception. A single null type is accepted here.
            if (!restoreMechanismRequirementTypes.add(restoreOverride.getRestoreMechanismRequirementType())) {
                throw new IllegalArgumentException("Duplicate restoreMechanismRequirementType");
            }
            if (restoreOverride.getRestoreMechanismOverrideMode() == null) {
                throw new IllegalArgumentException(String.format(
                    "RestoreOverride for %s has null restoreMechanismOverrideMode",
                    restoreOverride.getRestoreMechanismRequirementType()));
            }
        }
    }

    /**
     * Linear scan returning the first matching entry's mode. Example: with entries [(NfsFiles,
     * LUN)] and default NONE, NfsFiles gives LUN and NewLuns gives NONE.
     */
    public RestoreMechanismOverrideMode getOverride(String restoreMechanismRequirementType) {
        for (RestoreOverride restoreOverride : overrides) {
            if (restoreOverride.getRestoreMechanismRequirementType().equals(restoreMechanismRequirementType)) {
                return restoreOverride.getRestoreMechanismOverrideMode();
            }
        }
        return defaultOverrideMode;
    }

}
