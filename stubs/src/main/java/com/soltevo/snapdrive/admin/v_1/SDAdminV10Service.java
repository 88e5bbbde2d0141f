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
 * Client-side service of {@link SDAdminV10}. Without a WSDL (a null URL) the port is built from the annotations
 * of SDAdminV10.
 */
@WebServiceClient(name = "SDAdminV10Service", targetNamespace = "urn:snapdrive:admin:v_1")
public class SDAdminV10Service extends Service {
    public static final QName SERVICE = new QName("urn:snapdrive:admin:v_1", "SDAdminV10Service");
    public static final QName PORT = new QName("urn:snapdrive:admin:v_1", "SDAdmin_V10");

    public SDAdminV10Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "SDAdmin_V10")
    public SDAdminV10 getSDAdminV10() {
        return super.getPort(PORT, SDAdminV10.class);
    }
}
