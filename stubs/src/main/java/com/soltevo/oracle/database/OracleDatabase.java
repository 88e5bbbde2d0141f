/*
 * Replacement of the maker's Oracle library, written from the project's callers.
 */
package com.soltevo.oracle.database;

/**
 * A target Oracle database the process holds connections to.
 */
public interface OracleDatabase {

    /** Closes every connection to the database, so that its server processes release the files they hold. */
    void destroyAllConnections();
}
