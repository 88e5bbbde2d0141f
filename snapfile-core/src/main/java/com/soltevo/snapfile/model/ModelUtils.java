/*
 * Static helpers that walk the graph formed by `getDiskwardComponents`, depth first, from the
 * given starting components. The lookups stop descending at the first component matching the
 * requested type, so matches below another match are never reported. The path tests use `equals`
 * to find the target component. None of them keep a visited set, so each shared component is
 * walked once for each path that reaches it.
 */
package com.soltevo.snapfile.model;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ModelUtils {
    private ModelUtils() {}
    
    public static <T extends StorageComponent> Set<T> collectDiskwardStorageComponents(Set<? extends StorageComponent> storageComponents) {
        Set<T> diskwardStorageComponents = new HashSet<T>();
        for (StorageComponent storageComponent: storageComponents) {
            // The cast is unchecked; nothing verifies at run time that the collected components
            // are of type T.
            diskwardStorageComponents.addAll((Set<T>) storageComponent.getDiskwardComponents());
        }
        return diskwardStorageComponents;
    }
    
    public static <T extends StorageComponent> T firstDiskwardStorageComponentOfType(Class<T> type, StorageComponent storageComponent) {
        // The starting component counts as a candidate itself, so a component of the requested
        // type is returned without looking below it.
        if (type.isInstance(storageComponent)) {
            return (T) storageComponent;
        }
        // "First" follows the iteration order of each diskward set, which for hash-based sets
        // carries no ordering guarantee.
        for (StorageComponent diskwardStorageComponent: storageComponent.getDiskwardComponents()) {
            T foundComponent = firstDiskwardStorageComponentOfType(type, diskwardStorageComponent);
            if (foundComponent != null) {
                return foundComponent;
            }
        }
        return null;
    }
    
    public static <T extends StorageComponent> Set<T> allDiskwardStorageComponentsOfType(Class<T> type, StorageComponent storageComponent) {
        // A match ends the descent on that branch. For example, if the type matches a component
        // and also one of its diskward components, only the upper one is returned.
        if (type.isInstance(storageComponent)) {
            return Collections.singleton((T) storageComponent);
        }
        Set<T> foundComponents = new HashSet<T>();
        for (StorageComponent diskwardStorageComponent: storageComponent.getDiskwardComponents()) {
            foundComponents.addAll(allDiskwardStorageComponentsOfType(type, diskwardStorageComponent));
        }
        return foundComponents;
    }
    
    /**
     * Merges the per-root results into one set, so a component reached from several roots appears
     * once.
     */
    public static <T extends StorageComponent> Set<T> allDiskwardStorageComponentsOfType(Class<T> type, Set<? extends StorageComponent> storageComponents) {
        Set<T> foundComponents = new HashSet<T>();
        for (StorageComponent storageComponent: storageComponents) {
            foundComponents.addAll(allDiskwardStorageComponentsOfType(type, storageComponent));
        }
        return foundComponents;
    }
    
    public static boolean isDiskwardFrom(StorageComponent startingStorageComponent, StorageComponent storageComponentToMatch) {
        // A component counts as diskward from itself.
        if (startingStorageComponent.equals(storageComponentToMatch)) {
            return true;
        }
        Set<? extends StorageComponent> diskwardStorageComponents = startingStorageComponent.getDiskwardComponents();
        for (StorageComponent diskwardStorageComponent: diskwardStorageComponents) {
            if (isDiskwardFrom(diskwardStorageComponent, storageComponentToMatch)) {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isOnDiskwardPathBetween(StorageComponent startingStorageComponent, Class<? extends StorageComponent> type, StorageComponent storageComponentToMatch) {
        // The type test is applied only to the component that equals the target, at the point the
        // walk reaches it. Intermediate components on the path are not type-checked.
        if (startingStorageComponent.equals(storageComponentToMatch)) {
            return type.isInstance(startingStorageComponent);
        }
        Set<? extends StorageComponent> diskwardStorageComponents = startingStorageComponent.getDiskwardComponents();
        for (StorageComponent diskwardStorageComponent: diskwardStorageComponents) {
            if (isOnDiskwardPathBetween(diskwardStorageComponent, type, storageComponentToMatch)) {
                return true;
            }
        }
        return false;
    }
}
