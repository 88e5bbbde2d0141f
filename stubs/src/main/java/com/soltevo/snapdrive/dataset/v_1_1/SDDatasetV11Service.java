/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1_1;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client-side service of {@link SDDatasetV11}. Without a WSDL (a null URL) the port is built from the annotations
 * of SDDatasetV11.
 */
@WebServiceClient(name = "SDDatasetV11Service", targetNamespace = "urn:snapdrive:dataset:v_1_1")
public class SDDatasetV11Service extends Service {
    public static final QName SERVICE = new QName("urn:snapdrive:dataset:v_1_1", "SDDatasetV11Service");
    public static final QName PORT = new QName("urn:snapdrive:dataset:v_1_1", "SDDataset_V11");

    public SDDatasetV11Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    @WebEndpoint(name = "SDDataset_V11")
    public SDDatasetV11 getSDDatasetV11() {
        return super.getPort(PORT, SDDatasetV11.class);
    }
}
