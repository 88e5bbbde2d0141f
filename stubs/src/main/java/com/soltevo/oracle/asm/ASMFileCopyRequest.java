/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;

/**
 * A request to copy the content of an ASM file to another ASM path, replacing the file there.
 */
public class ASMFileCopyRequest {

    private final ASMFile source;
    private final ASMFile destination;
    private final OracleFileType oracleFileType;

    public ASMFileCopyRequest(ASMFile source, ASMFile destination, OracleFileType oracleFileType) {
        this.source = source;
        this.destination = destination;
        this.oracleFileType = oracleFileType;
    }

    ASMFile getSource() {
        return source;
    }

    ASMFile getDestination() {
        return destination;
    }

    OracleFileType getOracleFileType() {
        return oracleFileType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ASMFileCopyRequest)) {
            return false;
        }
        ASMFileCopyRequest other = (ASMFileCopyRequest) obj;
        return source.equals(other.source) && destination.equals(other.destination)
                && oracleFileType == other.oracleFileType;
    }

    @Override
    public int hashCode() {
        return source.hashCode() * 31 + destination.hashCode();
    }

    @Override
    public String toString() {
        return source + " -> " + destination;
    }
}
