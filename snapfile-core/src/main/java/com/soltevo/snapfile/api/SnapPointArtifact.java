/*
 * Artifact whose opaque string holds a serialized SnapPoint, which SnapFileArtifactInspectorImpl
 * decodes.
 */
package com.soltevo.snapfile.api;

public class SnapPointArtifact extends Artifact {

    public SnapPointArtifact () {
        super ();
    }
    
    /**
     * @param opaque A serialized SnapPoint.
     */
    public SnapPointArtifact (String opaque) {
        super (opaque);
    }
}
