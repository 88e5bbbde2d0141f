/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.clonesplit.v_1;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client-side service of {@link SDCloneSplitV10}. Without a WSDL (a null URL) the port is built from the annotations
 * of SDCloneSplitV10.
 */
@WebServiceClient(name = "SDCloneSplitV10Service", targetNamespace = "urn:snapdrive:clonesplit:v_1")
public class SDCloneSplitV10Service extends Service {
    public static final QName SERVICE = new QName("urn:snapdrive:clonesplit:v_1", "SDCloneSplitV10Service");
    public static final QName PORT = new QName("urn:snapdrive:clonesplit:v_1", "SDCloneSplit_V10");

    public SDCloneSplitV10Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "SDCloneSplit_V10")
    public SDCloneSplitV10 getSDCloneSplitV10() {
        return super.getPort(PORT, SDCloneSplitV10.class);
    }
}
