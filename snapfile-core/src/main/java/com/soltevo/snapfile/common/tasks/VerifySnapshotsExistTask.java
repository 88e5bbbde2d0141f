/*
 * Flow task that checks, before a restore, that the snapshots behind the chosen root storage
 * components still exist. The check is skipped when any mapping in the restore specification uses
 * a source alternate location. Otherwise it looks up the matching snap points, then their snapshot
 * buckets, and asks the injected controller for missing snapshots. If any are found, it throws
 * MissingSnapshotsException with their absolute paths. The snap point group and root components
 * must be set; the specification may be null.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.api.restore.mapping.AlternateLocationUseType;
import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RawMappingType;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class VerifySnapshotsExistTask implements Task
{
  private SnapPointGroup snapPointGroup;
  private Set<StorageComponent> rootStorageComponents;
  private RestoreSpecification restoreSpecification;

  @Autowired
  private SnapDriveSnapshotController snapDriveSnapshotController;

  public void execute() throws Exception
  {
    // Early exit: nothing is checked, so a restore that uses a source alternate location never
    // gets this task's exception.
    if (isRestoreFromAlternateLocation())
    {
      return;
    }

    // Missing snapshots are gathered across all buckets of all snap points, so one exception
    // reports all of them rather than stopping at the first bucket.
    Set<Snapshot> missingSnapshots = new HashSet<>();

    Map<SnapPoint, Set<StorageComponent>> snapPoints = snapPointGroup.findSnapPointsFor(rootStorageComponents);
    for (Iterator<Map.Entry<SnapPoint, Set<StorageComponent>>> snapPointEntryIter = snapPoints.entrySet().iterator();
         snapPointEntryIter.hasNext(); )
    {
      Map.Entry<SnapPoint, Set<StorageComponent>> snapPointEntry = snapPointEntryIter.next();

      // Buckets are chosen for the whole root component set, not only for the components the entry
      // maps to this snap point.
      Map<TakenSnapshotBucket, Set<StorageComponent>> snapshotBuckets = snapPointEntry.getKey().findSnapshotBucketsConsistentFor(rootStorageComponents);
      for (TakenSnapshotBucket snapshotBucket : snapshotBuckets.keySet())
      {
        missingSnapshots.addAll(snapDriveSnapshotController.findMissingSnapshots(snapshotBucket));
      }
    }

    if (!missingSnapshots.isEmpty())
    {
      // Maps each missing snapshot to its absolute path; the cast matches the HashSet passed as
      // the target.
      Set<String> missingSnapshotAbsolutePaths = (Set<String>) CollectionUtils.transform(missingSnapshots, new HashSet<String>(), new Transformer<Snapshot, String>()
      {
        @Override
        public String transform(Snapshot s)
        {
          return s.getAbsolutePath();
        }
      });

      throw new MissingSnapshotsException(missingSnapshotAbsolutePaths);
    }
  }

  /**
   * Returns true at the first mountpoint, file or raw mapping whose alternate location use is
   * SOURCE, checked in that order. A null specification, or lists with no such mapping, give
   * false. Calling SOURCE.equals also yields false for a null use value.
   */
  private boolean isRestoreFromAlternateLocation()
  {
    if (restoreSpecification == null)
    {
      return false;
    }

    for (MountpointMappingType mapping : restoreSpecification.getMountpointMapping())
    {
      if (AlternateLocationUseType.SOURCE.equals(mapping.getAlternateLocation().getUse()))
      {
        return true;
      }
    }
    for (FileMappingType mapping : restoreSpecification.getFileMapping())
    {
      if (AlternateLocationUseType.SOURCE.equals(mapping.getAlternateLocation().getUse()))
      {
        return true;
      }
    }

    for (RawMappingType mapping : restoreSpecification.getRawMapping())
    {
      if (AlternateLocationUseType.SOURCE.equals(mapping.getAlternateLocation().getUse()))
      {
        return true;
      }
    }

    return false;
  }

  @TaskInput
  public void setSnapPointGroup(SnapPointGroup snapPointGroup)
  {
    this.snapPointGroup = snapPointGroup;
  }

  @TaskInput
  public void setRootStorageComponents(Set<StorageComponent> rootStorageComponents)
  {
    this.rootStorageComponents = rootStorageComponents;
  }

  @TaskInput
  public void setRestoreSpecification(RestoreSpecification restoreSpecification)
  {
    this.restoreSpecification = restoreSpecification;
  }
}
