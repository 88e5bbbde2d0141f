/*
 * Stand-in for the maker's Oracle library's target database factory, written from the project's callers.
 */
package com.soltevo.oracle.database;

/**
 * Gives the target database being protected. The stand-in has no database: it answers none.
 */
public class OracleDatabaseFactory {

    /** @return the target database, null when there is none (always, in the stand-in) */
    public OracleDatabase getTargetOracleDatabaseSingleton() {
        return null;
    }
}
