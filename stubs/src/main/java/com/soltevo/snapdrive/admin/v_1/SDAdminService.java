/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.admin.v_1;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client-side service of {@link SDAdmin}. Without a WSDL (a null URL) the port is built from the annotations
 * of SDAdmin.
 */
@WebServiceClient(name = "SDAdminService", targetNamespace = "urn:snapdrive:admin")
public class SDAdminService extends Service {
    public static final QName SERVICE = new QName("urn:snapdrive:admin", "SDAdminService");
    public static final QName PORT = new QName("urn:snapdrive:admin", "SDAdmin");

    public SDAdminService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "SDAdmin")
    public SDAdmin getSDAdmin() {
        return super.getPort(PORT, SDAdmin.class);
    }
}
