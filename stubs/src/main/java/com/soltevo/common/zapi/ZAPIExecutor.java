/*
 * Replacement of the maker's ZAPI library, written from the project's callers.
 * Plain stand-in: this build has no ZAPI transport (ZAPI commands storage systems over the network), so every
 * request fails with a ZAPIExecuteException.
 */
package com.soltevo.common.zapi;

/**
 * Executes ZAPI requests against one storage system.
 */
public interface ZAPIExecutor {

    /**
     * Executes the request and returns it filled in with the response.
     */
    <T> T execute(T request) throws ZAPIExecuteException;
}
