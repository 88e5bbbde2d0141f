/*
 * Replacement of the maker's ZAPI library, written from the project's callers.
 * Plain stand-in: this build has no ZAPI transport (ZAPI commands storage systems over the network), so every
 * request fails with a ZAPIExecuteException.
 */
package com.soltevo.common.zapi;

/**
 * {@link ZAPIExecutor} that would talk straight to a storage system over HTTP(S); it only records its target.
 */
public class DirectZAPIExecutor implements ZAPIExecutor {

    private final String filer;
    private final int port;
    private final String user;
    private final String password;
    private final boolean useHttps;

    /**
     * @throws InvalidTargetException when the storage system name is missing or the port is out of range
     */
    public DirectZAPIExecutor(String filer, int port, String user, String password, boolean useHttps)
            throws InvalidTargetException {
        if (filer == null || filer.trim().isEmpty()) {
            throw new InvalidTargetException("No storage system given");
        }
        if (port < 1 || port > 65535) {
            throw new InvalidTargetException("Invalid port " + port + " for storage system " + filer);
        }
        this.filer = filer.trim();
        this.port = port;
        this.user = user;
        this.password = password;
        this.useHttps = useHttps;
    }

    @Override
    public <T> T execute(T request) throws ZAPIExecuteException {
        throw new ZAPIExecuteException("Cannot send " + (request == null ? "ZAPI request" : request.getClass().getSimpleName())
                + " to storage system " + this + ": no ZAPI transport is available in this build");
    }

    public String getFiler() {
        return filer;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    @Override
    public String toString() {
        return (useHttps ? "https://" : "http://") + filer + ":" + port;
    }
}
