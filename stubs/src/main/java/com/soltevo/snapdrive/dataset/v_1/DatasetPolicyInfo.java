/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatasetPolicyInfo", propOrder = {"policyName", "isModifiable"})
public class DatasetPolicyInfo {
    protected String policyName;
    protected Boolean isModifiable;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String value) {
        this.policyName = value;
    }

    public Boolean isIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(Boolean value) {
        this.isModifiable = value;
    }
}
