/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AutosupportMessage", propOrder = {"eventSource", "appVersion", "category", "eventDesc", "eventID", "logLevel", "messageGenerated"})
public class AutosupportMessage {
    protected String eventSource;
    protected String appVersion;
    protected String category;
    protected String eventDesc;
    protected int eventID;
    protected long logLevel;
    protected boolean messageGenerated;

    public String getEventSource() {
        return eventSource;
    }

    public void setEventSource(String value) {
        this.eventSource = value;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String value) {
        this.appVersion = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        this.category = value;
    }

    public String getEventDesc() {
        return eventDesc;
    }

    public void setEventDesc(String value) {
        this.eventDesc = value;
    }

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int value) {
        this.eventID = value;
    }

    public long getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(long value) {
        this.logLevel = value;
    }

    public boolean isMessageGenerated() {
        return messageGenerated;
    }

    public void setMessageGenerated(boolean value) {
        this.messageGenerated = value;
    }
}
