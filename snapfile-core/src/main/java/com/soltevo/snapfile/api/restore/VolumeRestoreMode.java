package com.soltevo.snapfile.api.restore;

/**
 * Possible volume restore modes.
 */
public enum VolumeRestoreMode {

    /**
     * File restores must be performed at the volume level (typically via SnapRestore(R)).
     */
    REQUIRE,

    /**
     * File restores will not be performed at the volume level (typically via SnapRestore(R)),
     * but a SnapRestore(R) license will be leveraged if available to assist with file restores.
     */
    FALLBACK,

    /**
     * File restores will not be performed at the volume level (typically via SnapRestore(R)),
     * and a SnapRestore(R) license will not be leverage for any purpose.
     */
    OFF

}
