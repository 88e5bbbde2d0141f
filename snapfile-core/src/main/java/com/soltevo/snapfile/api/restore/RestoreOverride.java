/*
 * Pairs a requirement type string with the override mode applied to it, as one JAXB-bound entry of
 * RestoreOverrides.
 */
package com.soltevo.snapfile.api.restore;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestoreOverride {

    private String restoreMechanismRequirementType;
    private RestoreMechanismOverrideMode restoreMechanismOverrideMode;

    /**
     * No-argument constructor for JAXB. Both fields start null, and RestoreOverrides rejects an
     * entry whose mode is still null.
     */
    public RestoreOverride() {
    }

    public RestoreOverride(String restoreMechanismRequirementType,
            RestoreMechanismOverrideMode restoreMechanismOverrideMode) {
        this.restoreMechanismRequirementType = restoreMechanismRequirementType;
        this.restoreMechanismOverrideMode = restoreMechanismOverrideMode;
    }

    public String getRestoreMechanismRequirementType() {
        return restoreMechanismRequirementType;
    }

    public RestoreMechanismOverrideMode getRestoreMechanismOverrideMode() {
        return restoreMechanismOverrideMode;
    }
}
