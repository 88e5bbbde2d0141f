/*
 * Replacement of the maker's ZAPI library, written from the project's callers.
 * Plain stand-in: this build has no ZAPI transport (ZAPI commands storage systems over the network), so every
 * request fails with a ZAPIExecuteException.
 */
package com.soltevo.common.zapi;

/**
 * Runs ZAPI requests through an executor.
 */
public class ZAPIRunner {

    private final ZAPIExecutor executor;

    public ZAPIRunner(ZAPIExecutor executor) {
        this.executor = executor;
    }

    /**
     * @return the request filled in with the response
     * @throws ZAPIExecuteException when the request cannot be executed (always, in this build)
     */
    public <T> T run(T request) throws ZAPIExecuteException {
        if (executor == null) {
            throw new ZAPIExecuteException("No ZAPI transport is available in this build");
        }
        return executor.execute(request);
    }
}
