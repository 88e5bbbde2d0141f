/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1_1;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client-side service of {@link SDSnapshotV11}. Without a WSDL (a null URL) the port is built from the annotations
 * of SDSnapshotV11.
 */
@WebServiceClient(name = "SDSnapshotV11Service", targetNamespace = "urn:snapdrive:snapshot:v_1_1")
public class SDSnapshotV11Service extends Service {
    public static final QName SERVICE = new QName("urn:snapdrive:snapshot:v_1_1", "SDSnapshotV11Service");
    public static final QName PORT = new QName("urn:snapdrive:snapshot:v_1_1", "SDSnapshot_V11");

    public SDSnapshotV11Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "SDSnapshot_V11")
    public SDSnapshotV11 getSDSnapshotV11() {
        return super.getPort(PORT, SDSnapshotV11.class);
    }
}
