/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.admin.v_1;

import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapdrive.common.v_1.SDMessage;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * SnapDrive administration service, version 1.0.
 */
@WebService(name = "SDAdminV10", targetNamespace = "urn:snapdrive:admin:v_1")
public interface SDAdminV10 {

    /**
     * Logs an AutoSupport (EMS) event on a storage system. The host name is optional.
     */
    @WebMethod(operationName = "SDAdminSendAutosupport")
    @WebResult(name = "sdMessage")
    SDMessage sdAdminSendAutosupport(@WebParam(name = "autosupportMessage") AutosupportMessage autosupportMessage,
                                     @WebParam(name = "storageSystemName") String storageSystemName,
                                     @WebParam(name = "hostName") String hostName);
}
