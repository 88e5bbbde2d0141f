/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.admin.v_1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfWebServiceInfo", propOrder = {"webServiceInfo"})
public class ArrayOfWebServiceInfo {
    protected List<WebServiceInfo> webServiceInfo;

    public List<WebServiceInfo> getWebServiceInfo() {
        if (webServiceInfo == null) {
            webServiceInfo = new ArrayList<WebServiceInfo>();
        }
        return webServiceInfo;
    }
}
