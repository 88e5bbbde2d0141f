/*
 * Replacement of the maker's storage-system API (ZAPI) request beans, written from the project's callers.
 */
package com.soltevo.filer.nfs;

/**
 * ONTAPI {@code nfs-exportfs-storage-path}: the actual path behind an NFS export path. The request is
 * the pathname; the reply fills in the actual pathname.
 */
public class NfsExportfsStoragePath {
    private String pathname;
    private String actualPathname;

    public NfsExportfsStoragePath withPathname(String value) {
        this.pathname = value;
        return this;
    }

    public String getPathname() {
        return pathname;
    }

    public NfsExportfsStoragePath withActualPathname(String value) {
        this.actualPathname = value;
        return this;
    }

    public String getActualPathname() {
        return actualPathname;
    }
}
