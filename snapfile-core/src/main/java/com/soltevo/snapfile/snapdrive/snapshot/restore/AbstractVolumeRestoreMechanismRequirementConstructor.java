/*
 * Base for the constructors that turn a snapshot-check result into a restore mechanism requirement
 * for one volume. canConstruct decides by type, so a caller can test it before calling construct.
 * construct then finds the snapshot the result names, builds that volume's info, and passes both,
 * with the typed result, to the subclass hook. Subclasses supply only the accepted result class
 * and that hook.
 */
package com.soltevo.snapfile.snapdrive.snapshot.restore;

import com.soltevo.common.util.Utils;
import com.soltevo.snapdrive.common.v_1.SnapshotLocator;
import com.soltevo.snapdrive.snapshot.v_1.CheckResult;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.model.Snapshot;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public abstract class AbstractVolumeRestoreMechanismRequirementConstructor<T extends CheckResult> implements RestoreMechanismRequirementConstructor
{
    public boolean canConstruct(CheckResult checkResult)
    {
        // isInstance also accepts subclasses of T, and it returns false for null.
        return getCheckResultClass().isInstance(checkResult);
    }

    protected abstract Class<T> getCheckResultClass();

    public final RestoreMechanismRequirement construct(CheckResult checkResult, Set<Snapshot> snapshots)
    {
        Snapshot snapshot = findSnapshot(snapshots, checkResult.getSpecifiedSnapshot());
        StorageComponentInfo volumeInfo = new StorageComponentInfoBuilder().buildStorageComponentInfo(snapshot.getVolume());
        // The cast is unchecked, so it holds only if canConstruct returned true for this result
        // first.
        return construct((T)checkResult, snapshot, volumeInfo);
    }

    protected abstract RestoreMechanismRequirement construct(final T checkResult, final Snapshot snapshot, final StorageComponentInfo volumeInfo);

    private Snapshot findSnapshot(Set<Snapshot> snapshots, final SnapshotLocator sl)
    {
        for (Snapshot snapshot : snapshots)
        {
            // A snapshot matches when its volume name equals the locator's exactly and the storage
            // system names compare equal under Utils.hostEquals; the first match in the set's
            // iteration order wins.
            if (snapshot.getVolume().getName().equals(sl.getStorageVolumeName().getValue())
              && Utils.hostEquals(snapshot.getVolume().getStorageSystem().getName(), sl.getStorageSystemName().getValue()))
            {
                return snapshot;
            }
        }
        // A missing match throws instead of returning null, so the hook never receives a null
        // snapshot.
        throw new IllegalStateException(String.format("Unable to find snapshot for storage system=%s volume=%s",
          sl.getStorageSystemName().getValue(), sl.getStorageVolumeName().getValue()));
    }
}
