/*
 * Visitor that gathers the operables to snapshot from a tree of storage nodes into two groups.
 * Unrelated ones are taken singly. Related sets hold one set per crash-consistent file system,
 * with everything found beneath it. Base devices go straight into the unrelated set; a
 * host-mounted file system goes in as its host volume group when one is found, otherwise as
 * itself. getAllSnapDriveOperables merges both groups into one new set, which
 * snapDriveOperablesFor returns after visiting each input.
 */
package com.soltevo.snapfile.common.visitors;

import com.soltevo.common.util.Wrapper;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.FileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.NoOpVisitor;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.Visitable;
import com.soltevo.snapfile.model.Visitor;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.util.Assert;

public class SnapDriveOperableCollectorVisitor extends NoOpVisitor implements Visitor
{
  private SnapDriveOperableSet<SnapDriveOperable> unrelatedSnapDriveOperables = new SnapDriveOperableSet<>();
  private Set<SnapDriveOperableSet<SnapDriveOperable>> relatedSnapDriveOperablesSets = new HashSet<>();

  public boolean visitBaseDevice(BaseDevice baseDevice)
  {
    unrelatedSnapDriveOperables.add(baseDevice);
    return false;
  }

  public boolean visitHostMountedFileSystem(HostMountedFileSystem hostMountedFileSystem)
  {
    // Holds the group found by the sub-visitor; if several are met, the last one seen wins.
    final Wrapper<HostVolumeGroup> hostVolumeGroupWrapper = new Wrapper<>();

    Visitor subVisitor = new NoOpVisitor()
    {
      public boolean visitHostVolumeGroup(HostVolumeGroup hostVolumeGroup)
      {
        hostVolumeGroupWrapper.setWrapped(hostVolumeGroup);
        return false;
      }
    };

    hostMountedFileSystem.accept(subVisitor);

    if (hostVolumeGroupWrapper.getWrapped() != null)
    {
      unrelatedSnapDriveOperables.add((SnapDriveOperable) hostVolumeGroupWrapper.getWrapped());
    }
    else
    {
      unrelatedSnapDriveOperables.add(hostMountedFileSystem);
    }

    return false;
  }

  public boolean visitFileSystem(FileSystem fileSystem)
  {
    if (fileSystem.requiresCrashConsistentSnapshot())
    {
      // Anonymous subclass that keeps descending through file systems, so nested ones are
      // collected into the same related set rather than starting sets of their own.
      SnapDriveOperableCollectorVisitor subVisitor = new SnapDriveOperableCollectorVisitor()
      {
        public boolean visitFileSystem(FileSystem fileSystem)
        {
          // Keep descending into the file system's children to collect them.
          return true;
        }
      };

      fileSystem.accept(subVisitor);

      SnapDriveOperableSet<SnapDriveOperable> allSnapDriveOperables = subVisitor.getAllSnapDriveOperables();
      // Empty results are dropped, so no empty related set is recorded.
      if (!allSnapDriveOperables.isEmpty())
      {
        relatedSnapDriveOperablesSets.add(allSnapDriveOperables);
      }
    }
    else
    {
      // Spring's Assert.isTrue(false, ...) always throws IllegalArgumentException, so any file
      // system that does not need a crash-consistent snapshot stops the visit.
      Assert.isTrue(false, "Currently no requirement to snap a non-host-mounted-filesystem that doesn't require crash consistency");
    }

    return false;
  }

  public SnapDriveOperableSet<SnapDriveOperable> getUnrelatedSnapDriveOperables()
  {
    return unrelatedSnapDriveOperables;
  }

  public Set<SnapDriveOperableSet<SnapDriveOperable>> getRelatedSnapDriveOperablesSets()
  {
    return relatedSnapDriveOperablesSets;
  }

  /**
   * Returns a new set on each call; adding to or removing from it does not touch the visitor's own
   * collections.
   */
  public SnapDriveOperableSet<SnapDriveOperable> getAllSnapDriveOperables()
  {
    SnapDriveOperableSet<SnapDriveOperable> snapDriveOperables = new SnapDriveOperableSet<>();
    snapDriveOperables.addAll(unrelatedSnapDriveOperables);
    for (SnapDriveOperableSet<?> relatedSnapDriveOperables : relatedSnapDriveOperablesSets)
      snapDriveOperables.addAll((Collection<? extends SnapDriveOperable>) relatedSnapDriveOperables);

    return snapDriveOperables;
  }

  public static SnapDriveOperableSet<SnapDriveOperable> snapDriveOperablesFor(Collection<? extends Visitable> visitables)
  {
    SnapDriveOperableCollectorVisitor visitor = new SnapDriveOperableCollectorVisitor();
    // One shared visitor serves all inputs, so operables from different inputs land in the same
    // groups.
    for (Visitable visitable : visitables)
    {
      visitable.accept(visitor);
    }

    return visitor.getAllSnapDriveOperables();
  }
}
