/*
 * Builds the restore scope calculation for a host volume group, where a host volume group's scope
 * is derived from the scopes of the host volumes inside it. Creating a calculation runs discovery
 * on the group and sets each contained host volume's starting scope to REVERTIBLE or EMPTY. Each
 * scope update replaces one host volume's entry and merges all entries. A non-revertible trail,
 * mixed snap points or the "ForeignFileSystem" override can change the merged result. When the
 * final scope is not FULL, the host volumes that block a full restore are reported as file system
 * restore requirements, split by mounted versus unmounted and by overridable versus not.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.api.restore.ForeignFileSystemRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.ForeignHostVolumeRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;
import com.soltevo.snapfile.snapdrive.legacy.HostVolumeGroupDiscoveryResult;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <code>HostVolumeGroupRestoreScopeCalculationConstructor</code> supports
 * constructing the <code>RestoreScopeCalculation</code> for HostVolumeGroups.
 */
@Component
class HostVolumeGroupRestoreScopeCalculationConstructor implements RestoreScopeCalculationConstructor<HostVolumeGroup> {

    /**
     * Injected into the outer component; the inner calculation's constructor reads it, so it must
     * be set before any calculation is constructed.
     */
    @Autowired
    private SnapDriveDiscoveryController snapDriveDiscoveryController;
    
    /**
     * Selection is by type alone; the restore parameters are not consulted.
     */
    public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
        return storageComponent instanceof HostVolumeGroup;
    }
    
    public Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * Each call creates a new calculation and runs a fresh discovery on the group.
     */
    public RestoreScopeCalculation constructRestoreScopeCalculation(HostVolumeGroup hostVolumeGroup,
                                                                    RestoreStepParameters restoreStepParameters) {
        return new HostVolumeGroupRestoreScopeCalculation(hostVolumeGroup, restoreStepParameters);
    }

    /**
     * Non-static so its constructor can reach the outer instance's discovery controller.
     */
    private class HostVolumeGroupRestoreScopeCalculation extends AbstractRestoreScopeCalculation {
        private final HostVolumeGroup hostVolumeGroup;
        /**
         * Captured at construction; the override check in recalculateScope reads this copy rather
         * than the parameters passed to each update.
         */
        private final RestoreStepParameters restoreStepParameters;
        // Holds the initial / calculated restore scope for each contained host volume.
        private Map<HostVolume, RestoreScope> containedHostVolumeScopes;
        // Holds the mounted file system (if this host volume is currently mounted)
        // associated with each host volume.  Contains null for unmounted host volumes.
        private Map<HostVolume, HostMountedFileSystem> containedHostVolumes;
        // Holds the set of snap points that have been propagated to this host volume group.
        private final Set<SnapPoint> snapPoints;

        HostVolumeGroupRestoreScopeCalculation(HostVolumeGroup hostVolumeGroup, RestoreStepParameters restoreStepParameters) {
            this.hostVolumeGroup = hostVolumeGroup;
            this.restoreStepParameters = restoreStepParameters;
            this.containedHostVolumeScopes = new HashMap<HostVolume, RestoreScope>();
            this.containedHostVolumes = new HashMap<HostVolume, HostMountedFileSystem>();
            this.snapPoints = new HashSet<SnapPoint>();

            HostVolumeGroupDiscoveryResult discoveryResult =
                    snapDriveDiscoveryController.discoverFileSystemsAndHostVolumesUpon(hostVolumeGroup);

            for (HostMountedFileSystem hostMountedFileSystem : discoveryResult.getMountedFileSystems()) {
                // The cast assumes every discovered mounted file system sits on a HostVolume; any
                // other store type throws ClassCastException here.
                HostVolume hostVolume = (HostVolume)hostMountedFileSystem.getFileSystemStore();
                // Initial scope depends on whether the host volume's content can be reverted with the volume group.
                RestoreScope hostVolumeScope = getInitialHostVolumeScope(hostVolume);
                // Both maps get the same keys, so every scoped host volume also has an entry in
                // containedHostVolumes.
                containedHostVolumeScopes.put(hostVolume, hostVolumeScope);
                containedHostVolumes.put(hostVolume, hostMountedFileSystem);
            }
            for (HostVolume hostVolume: discoveryResult.getUnmountedHostVolumes()) {
                RestoreScope hostVolumeScope = getInitialHostVolumeScope(hostVolume);
                containedHostVolumeScopes.put(hostVolume, hostVolumeScope);
                // A null value marks the volume as unmounted; the two getForeign methods rely on
                // this to tell mounted from unmounted volumes.
                containedHostVolumes.put(hostVolume, null);
            }
        }

        private RestoreScope getInitialHostVolumeScope(HostVolume hostVolume) {
            // For example, a volume whose content can be reverted with the group starts as
            // REVERTIBLE, and any other starts as EMPTY.
            return hostVolume.getContent().canBeRevertedWithVolumeGroup() ? RestoreScope.REVERTIBLE : RestoreScope.EMPTY;
        }

        /**
         * Example: volumes A=REVERTIBLE and B=EMPTY, and A is updated to FULL with no
         * non-revertible trail. The merge of {FULL, EMPTY} gives PARTIAL. With the first snap
         * point and no override, PARTIAL is returned.
         */
        @Override
        protected RestoreScope recalculateScope(StorageComponent containedComponent,
                                                RestoreScope containedComponentScope,
                                                SnapPoint snapPoint,
                                                List<StorageComponent> storageComponentTrail,
                                                Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
                                                RestoreStepParameters restoreStepParameters) {
            // A NON_REVERTIBLE component elsewhere on the path that led here makes this volume
            // non-revertible, whatever scope was passed in.
            if (trailContainsNonRevertibleScope(storageComponentTrail, restoreScopeCalculations)) {
                containedComponentScope = RestoreScope.NON_REVERTIBLE;
            }
            // Replaces the volume's earlier scope, including its starting scope; the
            // containedComponent must be a HostVolume or the cast fails.
            containedHostVolumeScopes.put((HostVolume)containedComponent, containedComponentScope);
            RestoreScope scope = RestoreScope.merge(containedHostVolumeScopes.values());
            // Any non-revertible volume ends the calculation here, so the snap point is not
            // recorded and the override is not checked.
            if (containedHostVolumeScopes.containsValue(RestoreScope.NON_REVERTIBLE)) {
                return scope;
            }
            if (snapPoint != null) {
                // The set only grows, so once two distinct snap points have been seen, every later
                // update that reaches this point returns PARTIAL. Repeating the same snap point
                // keeps the size at 1.
                snapPoints.add(snapPoint);
                if (snapPoints.size() != 1) {
                    // Can't revert the host volume group because restore snap points are mixed
                    return RestoreScope.PARTIAL;
                }
            }
            // When this override applies, FULL is returned even if the merge gave EMPTY or
            // PARTIAL. As a result, getUnsatisfiedRestoreMechanismRequirements defers to the
            // superclass.
            if (this.restoreStepParameters.getRestoreOverrides().getOverride("ForeignFileSystem").overridesLunRestore()) {
                return RestoreScope.FULL;
            }
            // Otherwise, return the calculated scope.
            return scope;
        }

        // Returns true if the restoreScopeCalculations contain one or more components in the trail (excluding
        // ourselves) that have a non-revertible scope.
        private boolean trailContainsNonRevertibleScope(List<StorageComponent> storageComponentTrail,
                                                  Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
            // The group itself is in the trail and is skipped. Every other trail component must
            // already have a calculation in the map, or getScope is called on null.
            for (StorageComponent storageComponent : storageComponentTrail) {
                if (!storageComponent.equals(hostVolumeGroup) &&
                    RestoreScope.NON_REVERTIBLE.equals(
                        restoreScopeCalculations.get(storageComponent).getScope())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Only a FULL scope defers to the superclass. For any other scope, up to four requirements
         * are built from the per-volume scopes.
         */
        @Override
        public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements() {
            if (RestoreScope.FULL.equals(getScope())) {
                return super.getUnsatisfiedRestoreMechanismRequirements();
            } else {
                Set<RestoreMechanismRequirement> unsatisfiedRequirements = new HashSet<RestoreMechanismRequirement>();
                if (snapPoints.size() != 1) {
                }

                // Volumes that are EMPTY or PARTIAL are grouped with the first requirement
                // argument set to true; NON_REVERTIBLE volumes below get false.
                Set<String> overridableForeignMountedFileSystems =
                    getForeignMountedFileSystems(RestoreScope.EMPTY, RestoreScope.PARTIAL);
                if (!overridableForeignMountedFileSystems.isEmpty()) {
                    unsatisfiedRequirements.add(
                        new ForeignFileSystemRestoreMechanismRequirement(
                            true,
                            RestoreMechanism.FileSystemRestore,
                            new StorageComponentInfoBuilder().buildStorageComponentInfo(hostVolumeGroup),
                            overridableForeignMountedFileSystems));
                }
                Set<String> nonOverridableForeignMountedFileSystems =
                    getForeignMountedFileSystems(RestoreScope.NON_REVERTIBLE);
                if (!nonOverridableForeignMountedFileSystems.isEmpty()) {
                    unsatisfiedRequirements.add(
                        new ForeignFileSystemRestoreMechanismRequirement(
                            false,
                            RestoreMechanism.FileSystemRestore,
                            new StorageComponentInfoBuilder().buildStorageComponentInfo(hostVolumeGroup),
                            nonOverridableForeignMountedFileSystems));
                }
                Set<String> overridableForeignHostVolumes =
                    getForeignUnmountedHostVolumes(RestoreScope.EMPTY, RestoreScope.PARTIAL);
                if (!overridableForeignHostVolumes.isEmpty()) {
                    unsatisfiedRequirements.add(
                        new ForeignHostVolumeRestoreMechanismRequirement(
                            true,
                            RestoreMechanism.FileSystemRestore,
                            new StorageComponentInfoBuilder().buildStorageComponentInfo(hostVolumeGroup),
                            overridableForeignHostVolumes));
                }
                Set<String> nonOverridableForeignHostVolumes =
                    getForeignUnmountedHostVolumes(RestoreScope.NON_REVERTIBLE);
                if (!nonOverridableForeignHostVolumes.isEmpty()) {
                    unsatisfiedRequirements.add(
                        new ForeignHostVolumeRestoreMechanismRequirement(
                            false,
                            RestoreMechanism.FileSystemRestore,
                            new StorageComponentInfoBuilder().buildStorageComponentInfo(hostVolumeGroup),
                            nonOverridableForeignHostVolumes));
                }
                // This can be empty when the scope is not FULL but no volume holds one of the
                // requested scopes.
                return unsatisfiedRequirements;
            }
        }

        /**
         * Collects the absolute identifiers of mounted file systems whose host volume has one of
         * the given scopes. FULL or REVERTIBLE are never matched, even if passed, because of the
         * preventsFullRestore test.
         */
        private Set<String> getForeignMountedFileSystems(RestoreScope... restoreScopes) {
            Set<String> foreignFileSystems = new HashSet<String>();
            for (Map.Entry<HostVolume, RestoreScope> containedHostVolumeScope : containedHostVolumeScopes.entrySet()) {
                if (containedHostVolumeScope.getValue().preventsFullRestore() &&
                    ArrayUtils.contains(restoreScopes, containedHostVolumeScope.getValue())) {
                    HostVolume hostVolume = containedHostVolumeScope.getKey();
                    HostMountedFileSystem hostMountedFileSystem = containedHostVolumes.get(hostVolume);
                    // Unmounted volumes are skipped here and reported by
                    // getForeignUnmountedHostVolumes instead.
                    if (hostMountedFileSystem != null) {
                        foreignFileSystems.add(hostMountedFileSystem.getAbsoluteIdentifier());
                    }
                }
            }
            return foreignFileSystems;
        }

        // Returns file paths / identifiers of non-mounted host volumes within the VG that can not be fully restored
        private Set<String> getForeignUnmountedHostVolumes(RestoreScope... restoreScopes) {
            Set<String> foreignHostVolumes = new HashSet<String>();
            for (Map.Entry<HostVolume, RestoreScope> containedHostVolumeScope: containedHostVolumeScopes.entrySet()) {
                if (containedHostVolumeScope.getValue().preventsFullRestore() &&
                        ArrayUtils.contains(restoreScopes, containedHostVolumeScope.getValue())) {
                    HostVolume hostVolume = containedHostVolumeScope.getKey();
                    HostMountedFileSystem hostMountedFileSystem = containedHostVolumes.get(hostVolume);
                    // Here, unlike the mounted case, the identifier reported is the host volume's
                    // own.
                    if (hostMountedFileSystem == null) {
                        foreignHostVolumes.add(hostVolume.getAbsoluteIdentifier());
                    }
                }
            }
            return foreignHostVolumes;
        }
    }
}
