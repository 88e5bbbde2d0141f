/*
 * Exposes views of the artifacts the SnapFile service hands out. It decodes snap point, group and
 * connection artifacts into info objects and splits a group into one artifact per snap point.
 */
package com.soltevo.snapfile.api;

import com.soltevo.snapfile.model.SnapPoint;

import java.util.Set;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;

public interface SnapFileArtifactInspector {

                @WebMethod (operationName = "inspectSnapPoint",
                        action = "urn:inspectSnapPoint")
                @WebResult (name = "result")
        public SnapPointInfo inspectSnapPoint (@WebParam (name = "snapPointArtifact")
            SnapPointArtifact snapPointArtifact);

    /**
     * Overload taking an already decoded SnapPoint. Its distinct operationName keeps the two
     * inspectSnapPoint methods apart on the wire.
     */
    @WebMethod (operationName = "inspectSnapPointBySnapPoint",
            action = "urn:inspectSnapPointBySnapPoint")
    @WebResult (name = "result")
    public SnapPointInfo inspectSnapPoint (@WebParam (name = "snapPoint")
            SnapPoint snapPoint);

    @WebMethod (operationName = "inspectSnapPointGroup",
            action = "urn:inspectSnapPointGroup")
    @WebResult (name = "result")
    public SnapPointGroupInfo inspectSnapPointGroup (
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact);

    @WebMethod (operationName = "getArtifactsFromSnapPointGroup",
            action = "urn:getArtifactsFromSnapPointGroup")
    @WebResult (name = "result")
    public Set<SnapPointArtifact> getArtifactsFromSnapPointGroup (
            @WebParam (name = "snapPointGroupArtifact")
                    SnapPointGroupArtifact snapPointGroupArtifact);

    /**
     * Carries no web service annotations, unlike the other methods here.
     */
    public ConnectionInfo inspectConnection (
            ConnectionArtifact connectionArtifact);
}
