/*
 * Replacement of the maker's Oracle library, written from the project's callers.
 */
package com.soltevo.oracle.database;

/**
 * The type of an Oracle file kept in ASM (V$ASM_FILE.TYPE).
 */
public enum OracleFileType {
    ARCHIVELOG,
    ASMPARAMETERFILE,
    AUTOBACKUP,
    BACKUPSET,
    CHANGETRACKING,
    CONTROLFILE,
    DATAFILE,
    DATAGUARDCONFIG,
    DUMPSET,
    FLASHBACK,
    OCRFILE,
    ONLINELOG,
    PARAMETERFILE,
    TEMPFILE,
    XTRANSPORT
}
