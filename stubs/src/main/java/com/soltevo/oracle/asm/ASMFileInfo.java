/*
 * Stand-in for the local Oracle ASM instance (the maker's Oracle library), written from the project's callers.
 */
package com.soltevo.oracle.asm;

import com.soltevo.oracle.database.OracleFileType;

/**
 * One name known to ASM (like a row of V$ASM_ALIAS joined with V$ASM_FILE): a file, or a directory.
 */
public class ASMFileInfo {

    /** The file number ASM reports for directories. */
    static final long DIRECTORY_FILE_NUMBER = 4294967295L;

    private final ASMFile asmFile;
    private final long fileNumber;
    private final OracleFileType type;
    private final boolean alias;
    private final boolean directory;

    ASMFileInfo(ASMFile asmFile, long fileNumber, OracleFileType type, boolean alias, boolean directory) {
        this.asmFile = asmFile;
        this.fileNumber = fileNumber;
        this.type = type;
        this.alias = alias;
        this.directory = directory;
    }

    public ASMFile getASMFile() {
        return asmFile;
    }

    public long getFileNumber() {
        return fileNumber;
    }

    /** @return the file's type; null for a directory */
    public OracleFileType getType() {
        return type;
    }

    public boolean isAlias() {
        return alias;
    }

    public boolean isDirectory() {
        return directory;
    }

    /** @return disk group and file number, the same as {@link ASMFile#getUniqueKey(long)} for any name of the file */
    public String getUniqueKey() {
        return asmFile.getUniqueKey(fileNumber);
    }

    @Override
    public String toString() {
        return asmFile + (directory ? " (directory)" : " (file " + fileNumber + ", " + type + ")");
    }
}
