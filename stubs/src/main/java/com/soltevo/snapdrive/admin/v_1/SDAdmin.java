/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.admin.v_1;

import com.soltevo.snapdrive.common.v_1.VersionInfo;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.ws.Holder;

/**
 * SnapDrive administration service without a version: what the daemon is and which web services it offers.
 */
@WebService(name = "SDAdmin", targetNamespace = "urn:snapdrive:admin")
public interface SDAdmin {

    @WebMethod(operationName = "SDAdminGetWebServicesInfo")
    void sdAdminGetWebServicesInfo(@WebParam(name = "versionInfo", mode = WebParam.Mode.OUT) Holder<VersionInfo> versionInfo,
                                   @WebParam(name = "webServicesInfo", mode = WebParam.Mode.OUT) Holder<ArrayOfWebServiceInfo> webServicesInfo);
}
