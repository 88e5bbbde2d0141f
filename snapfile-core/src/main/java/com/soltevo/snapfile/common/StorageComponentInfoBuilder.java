/*
 * Converts StorageComponent graphs into StorageComponentInfo graphs. Each component's diskward
 * parents are built first, recursively, and every result is memoized, so a component reached along
 * several paths maps to one shared info object.
 */
package com.soltevo.snapfile.common;

import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility to build {@link StorageComponentInfo}s from {@link StorageComponent}s.  This builder maintains an internal
 * cache, so that subsequently built {@code StorageComponentInfo}s may be referred to by previous or later ones.
 */
public class StorageComponentInfoBuilder {

    /**
     * Keyed by the StorageComponent's own equals and hashCode and kept for the builder's lifetime,
     * so reusing one builder across calls shares infos between those calls.
     */
    private final Map<StorageComponent, StorageComponentInfo> cache = new HashMap<StorageComponent, StorageComponentInfo>();

    public Set<StorageComponentInfo> buildStorageComponentInfos(Set<? extends StorageComponent> storageComponents) {
        Set<StorageComponentInfo> storageComponentInfos = new HashSet<StorageComponentInfo>();
        for (StorageComponent storageComponent : storageComponents) {
            storageComponentInfos.add(buildStorageComponentInfo(storageComponent));
        }
        return storageComponentInfos;
    }

    public StorageComponentInfo buildStorageComponentInfo(StorageComponent storageComponent) {

        StorageComponentInfo storageComponentInfo = cache.get(storageComponent);

        if (storageComponentInfo == null) {

            Set<StorageComponentInfo> scParents = new HashSet<StorageComponentInfo>();
            // A component is cached only after its parents are built, so the diskward links must
            // not form a cycle, or this recursion has no end.
            for (StorageComponent parent : storageComponent.getDiskwardComponents()) {
                scParents.add(buildStorageComponentInfo(parent));
            }

            storageComponentInfo = new StorageComponentInfo(storageComponent.getType(),
                                                            storageComponent.getAbsoluteIdentifier(),
                                                            storageComponent.getRelativeIdentifier(),
                                                            scParents);
            // Example: if A and B both sit on disk C, building A caches C and building B then
            // finds it, so both parent sets hold the same C info.
            cache.put(storageComponent, storageComponentInfo);
        }

        return storageComponentInfo;
    }
}
