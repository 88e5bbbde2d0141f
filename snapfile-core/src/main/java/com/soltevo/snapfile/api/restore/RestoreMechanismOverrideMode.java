/*
 * Enumerates how far a requirement may be overridden, as encoded in the two constructor flags.
 * VOLUME overrides both volume and LUN restore, LUN overrides only LUN restore, and NONE overrides
 * neither.
 */
package com.soltevo.snapfile.api.restore;

public enum RestoreMechanismOverrideMode {

    VOLUME(true, true), LUN(false, true), NONE(false, false);

    private final boolean overridesVolumeRestore;
    private final boolean overridesLunRestore;

    private RestoreMechanismOverrideMode(boolean overridesVolumeRestore, boolean overridesLunRestore) {
        this.overridesVolumeRestore = overridesVolumeRestore;
        this.overridesLunRestore = overridesLunRestore;
    }

    public boolean overridesLunRestore() {
        return overridesLunRestore;
    }

    public boolean overridesVolumeRestore() {
        return overridesVolumeRestore;
    }

}
