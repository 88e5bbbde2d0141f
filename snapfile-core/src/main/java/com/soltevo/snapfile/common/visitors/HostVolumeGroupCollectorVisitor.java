/*
 * Visitor that adds every HostVolumeGroup it reaches to a set supplied by the caller.
 * belongsToHostVolumeGroup runs it from a single node through accept and reports whether at least
 * one group was met.
 */
package com.soltevo.snapfile.common.visitors;

import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.NoOpVisitor;
import com.soltevo.snapfile.model.Visitable;
import com.soltevo.snapfile.model.Visitor;

import java.util.HashSet;
import java.util.Set;

public class HostVolumeGroupCollectorVisitor extends NoOpVisitor implements Visitor
{
  private Set<HostVolumeGroup> volumeGroups;

  /**
   * The set is held, not copied, so additions appear directly in the caller's set.
   */
  public HostVolumeGroupCollectorVisitor(Set<HostVolumeGroup> volumeGroups)
  {
    this.volumeGroups = volumeGroups;
  }

  public boolean visitHostVolumeGroup(HostVolumeGroup volume)
  {
    volumeGroups.add(volume);
    return false;
  }

  public static boolean belongsToHostVolumeGroup(Visitable visitable)
  {
    Set<HostVolumeGroup> volumeGroups = new HashSet<>();
    HostVolumeGroupCollectorVisitor volumeGroupCollectorVisitor = new HostVolumeGroupCollectorVisitor(volumeGroups);
    visitable.accept(volumeGroupCollectorVisitor);

    return !volumeGroups.isEmpty();
  }
}
