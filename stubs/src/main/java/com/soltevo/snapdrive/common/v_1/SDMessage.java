/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Outcome of a SnapDrive call: error code 0 is success (see {@link com.soltevo.snapdrive.common.ESDAPIErrors}).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SDMessage", propOrder = {"id", "sdError", "category", "source", "message"})
public class SDMessage {
    protected String id;
    protected int sdError;
    protected String category;
    protected String source;
    protected String message;

    public String getID() {
        return id;
    }

    public void setID(String value) {
        this.id = value;
    }

    public int getSDError() {
        return sdError;
    }

    public void setSDError(int value) {
        this.sdError = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        this.source = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }
}
