package com.soltevo.snapfile.model;

import com.soltevo.common.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Describes a set of SnapPoints.
 *
 * SnapPoints are not stored in a SnapPointGroup with respect to any specific order.
 */
public class SnapPointGroup {

    private String description;
    /**
     * The set is stored and returned as given, not copied, so changes made by the caller show
     * through.
     */
    private Set<SnapPoint> snapPoints;

    /**
     * Constructs a SnapPointGroup.
     *
     * @param description description for this SnapPointGroup
     * @param snapPoints set of snapPoints
     */
    public SnapPointGroup(String description, Set<SnapPoint> snapPoints) {
        this.description = description;
        this.snapPoints = snapPoints;
    }

    /**
     * @return description for this SnapPointGroup
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return set of SnapPoints
     */
    public Set<SnapPoint> getSnapPoints() {
        return snapPoints;
    }

    /**
     * Finds the SnapPoint for the given root StorageComponent.
     *
     * @param rootStorageComponent root StorageComponent to find SnapPoint for
     * @return the SnapPoint for the given root StorageComponent, or null if no SnapPoint exists
     */
    public SnapPoint findSnapPointFor(StorageComponent rootStorageComponent) {
        // Set order is unspecified. When several SnapPoints hold the component, which one is
        // returned is not fixed.
        for (SnapPoint snapPoint : snapPoints) {
            if (snapPoint.getRootStorageComponents().contains(rootStorageComponent)) {
                return snapPoint;
            }
        }

        return null;
    }

    /**
     * Finds all the SnapPoints for the given set of root StorageComponents.
     *
     * @param rootStorageComponents set of root StorageComponents to find SnapPoint for
     * @return a mapping of SnapPoints to corresponding set of rootStorageComponents
     */
    public Map<SnapPoint, Set<StorageComponent>> findSnapPointsFor(Set<StorageComponent> rootStorageComponents) {
        // Each component is first mapped to its SnapPoint, or to null where none is found.
        // CollectionUtils.reverse then inverts this into the SnapPoint-keyed result.
        Map<StorageComponent, SnapPoint> rootStorageComponentToSnapPointMap = new HashMap<StorageComponent, SnapPoint>();
        for (StorageComponent rootStorageComponent : rootStorageComponents) {
            rootStorageComponentToSnapPointMap.put(rootStorageComponent, findSnapPointFor(rootStorageComponent));
        }

        return CollectionUtils.reverse(rootStorageComponentToSnapPointMap);
    }
}
