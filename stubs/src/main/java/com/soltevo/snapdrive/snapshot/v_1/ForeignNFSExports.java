/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.snapshot.v_1;

import com.soltevo.snapdrive.common.v_1.ArrayOfstring;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ForeignNFSExports", propOrder = {"readHosts", "readWriteHosts", "rootHosts"})
public class ForeignNFSExports {
    protected ArrayOfstring readHosts;
    protected ArrayOfstring readWriteHosts;
    protected ArrayOfstring rootHosts;

    public ArrayOfstring getReadHosts() {
        return readHosts;
    }

    public void setReadHosts(ArrayOfstring value) {
        this.readHosts = value;
    }

    public ArrayOfstring getReadWriteHosts() {
        return readWriteHosts;
    }

    public void setReadWriteHosts(ArrayOfstring value) {
        this.readWriteHosts = value;
    }

    public ArrayOfstring getRootHosts() {
        return rootHosts;
    }

    public void setRootHosts(ArrayOfstring value) {
        this.rootHosts = value;
    }
}
