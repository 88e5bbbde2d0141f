/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.File;
import java.util.Collection;

/**
 * Implemented by a {@link DeviceAnalyzer} of a platform where raw devices are bound on demand.
 */
public interface ManagedRawDeviceMapper {

    /**
     * Binds the raw device to the disk; with {@code persist}, also so that the binding comes back after a reboot.
     */
    void createAndAddMapping(boolean persist, File disk, File rawDevice);

    /**
     * Unbinds the raw device of the mapping, and forgets a persistent binding of it.
     */
    void removeMapping(RawDeviceMapping mapping);

    /**
     * @return a raw device that is not bound and is none of the given names
     */
    File autoGenerateRawDeviceName(Collection<String> previouslyGeneratedNames);
}
