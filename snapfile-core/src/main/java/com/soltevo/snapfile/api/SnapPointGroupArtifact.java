/*
 * Artifact whose opaque string holds a serialized SnapPointGroup.
 */
package com.soltevo.snapfile.api;

public class SnapPointGroupArtifact extends Artifact {

    public SnapPointGroupArtifact () {
        super ();
    }

    /**
     * @param opaque A serialized SnapPointGroup.
     */
    public SnapPointGroupArtifact (String opaque) {
        super (opaque);
    }
    
    /**
     * Returns the constant false, so this class itself never reports a group as protected.
     */
    public boolean isProtected() {
        return false;
    }
}
