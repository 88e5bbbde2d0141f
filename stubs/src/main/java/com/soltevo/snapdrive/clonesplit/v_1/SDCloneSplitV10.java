/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.clonesplit.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.SDMessage;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Holder;

/**
 * SnapDrive clone-split service, version 1.0: splitting volume clones from their parent volumes. A split is
 * addressed by its job id; the file spec list of the status, result and stop operations is optional.
 */
@WebService(name = "SDCloneSplitV10", targetNamespace = "urn:snapdrive:clonesplit:v_1")
public interface SDCloneSplitV10 {

    @WebMethod(operationName = "SDCloneSplitEstimate")
    void sdCloneSplitEstimate(@WebParam(name = "fileSpecList") ArrayOfSDStorageResource fileSpecList,
                              @WebParam(name = "snapshotName") String snapshotName,
                              @WebParam(name = "cloneSplitUsingSnapshot") Boolean cloneSplitUsingSnapshot,
                              @WebParam(name = "verbose") long verbose,
                              @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                              @WebParam(name = "splitEstimateResults", mode = WebParam.Mode.OUT) Holder<ArrayOfSplitEstimateResult> splitEstimateResults,
                              @WebParam(name = "consolidatedSplitEstimateResult", mode = WebParam.Mode.OUT) Holder<SplitEstimateResult> consolidatedSplitEstimateResult,
                              @WebParam(name = "canPerformCloneSplit", mode = WebParam.Mode.OUT) Holder<Boolean> canPerformCloneSplit);

    /**
     * {@code jobId} receives the id of the started split, or null if none started (the per-resource results then
     * say why).
     */
    @WebMethod(operationName = "SDCloneSplitStart")
    void sdCloneSplitStart(@WebParam(name = "fileSpecList") ArrayOfSDStorageResource fileSpecList,
                           @WebParam(name = "splitMode") SplitMode splitMode,
                           @WebParam(name = "foreground") boolean foreground,
                           @WebParam(name = "suppressMessage") boolean suppressMessage,
                           @WebParam(name = "splitStartResults", mode = WebParam.Mode.OUT) Holder<ArrayOfSplitStartResult> splitStartResults,
                           @WebParam(name = "jobId", mode = WebParam.Mode.OUT) Holder<String> jobId);

    /**
     * {@code status} receives the percentage done (100 when complete).
     */
    @WebMethod(operationName = "SDCloneSplitStatus")
    void sdCloneSplitStatus(@WebParam(name = "fileSpecList") ArrayOfSDStorageResource fileSpecList,
                            @WebParam(name = "jobId") String jobId,
                            @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                            @WebParam(name = "splitStatusResults", mode = WebParam.Mode.OUT) Holder<ArrayOfSplitStatusResult> splitStatusResults,
                            @WebParam(name = "status", mode = WebParam.Mode.OUT) Holder<Integer> status);

    @WebMethod(operationName = "SDCloneSplitResult")
    void sdCloneSplitResult(@WebParam(name = "fileSpecList") ArrayOfSDStorageResource fileSpecList,
                            @WebParam(name = "jobId") String jobId,
                            @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                            @WebParam(name = "splitJobResults", mode = WebParam.Mode.OUT) Holder<ArrayOfSplitJobResult> splitJobResults,
                            @WebParam(name = "overallResult", mode = WebParam.Mode.OUT) Holder<Boolean> overallResult);

    @WebMethod(operationName = "SDCloneSplitStop")
    void sdCloneSplitStop(@WebParam(name = "fileSpecList") ArrayOfSDStorageResource fileSpecList,
                          @WebParam(name = "jobId") String jobId,
                          @WebParam(name = "sdMessage", mode = WebParam.Mode.OUT) Holder<SDMessage> sdMessage,
                          @WebParam(name = "splitStopResults", mode = WebParam.Mode.OUT) Holder<ArrayOfSplitStopResult> splitStopResults,
                          @WebParam(name = "overallStopStatus", mode = WebParam.Mode.OUT) Holder<Boolean> overallStopStatus);
}
