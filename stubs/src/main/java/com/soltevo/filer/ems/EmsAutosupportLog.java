/*
 * Replacement of the maker's storage-system API (ZAPI) request beans, written from the project's callers.
 */
package com.soltevo.filer.ems;

/**
 * ONTAPI {@code ems-autosupport-log}: logs an event in the storage system's EMS, optionally as an AutoSupport.
 */
public class EmsAutosupportLog {
    private String appVersion;
    private boolean autoSupport;
    private String category;
    private String eventDescription;
    private long eventId;
    private String eventSource;
    private long logLevel;
    private String computerName;

    public EmsAutosupportLog withAppVersion(String value) {
        this.appVersion = value;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public EmsAutosupportLog withAutoSupport(boolean value) {
        this.autoSupport = value;
        return this;
    }

    public boolean isAutoSupport() {
        return autoSupport;
    }

    public EmsAutosupportLog withCategory(String value) {
        this.category = value;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public EmsAutosupportLog withEventDescription(String value) {
        this.eventDescription = value;
        return this;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public EmsAutosupportLog withEventId(long value) {
        this.eventId = value;
        return this;
    }

    public long getEventId() {
        return eventId;
    }

    public EmsAutosupportLog withEventSource(String value) {
        this.eventSource = value;
        return this;
    }

    public String getEventSource() {
        return eventSource;
    }

    public EmsAutosupportLog withLogLevel(long value) {
        this.logLevel = value;
        return this;
    }

    public long getLogLevel() {
        return logLevel;
    }

    public EmsAutosupportLog withComputerName(String value) {
        this.computerName = value;
        return this;
    }

    public String getComputerName() {
        return computerName;
    }
}
