/*
 * Visitor that writes a clone state onto volumes; it is reachable only through the static
 * setCloneState, since the constructor is private. It starts with the given state. Unless LUNs are
 * ignored, each LUN replaces that state with one derived from the LUN before later volumes are
 * set.
 */
package com.soltevo.snapfile.common.visitors;

import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.NoOpVisitor;
import com.soltevo.snapfile.model.Visitable;
import com.soltevo.snapfile.model.Visitor;
import com.soltevo.snapfile.model.Volume;

import java.util.Collection;

import org.springframework.util.Assert;

public class CloneStateSetterVisitor extends NoOpVisitor implements Visitor
{
  private CloneState nextVolumeCloneState;
  private final boolean ignoreLuns;

  private CloneStateSetterVisitor(CloneState cloneState, boolean ignoreLuns)
  {
    // A null starting state is rejected with IllegalArgumentException, so volumes reached before
    // any LUN never receive null.
    Assert.notNull(cloneState);
    nextVolumeCloneState = cloneState;
    this.ignoreLuns = ignoreLuns;
  }

  public boolean visitLUN(LUN lun)
  {
    if (!ignoreLuns)
    {
      switch (lun.getCloneState())
      {
        case CLONE:
          nextVolumeCloneState = CloneState.NOT_CLONE;   // the volume below gets the opposite state of the LUN
          break;
        // Example: a LUN in NOT_CLONE makes the volumes visited after it CLONE.
        case NOT_CLONE:
          nextVolumeCloneState = CloneState.CLONE;
          break;
        case UNKNOWN:
          nextVolumeCloneState = CloneState.UNKNOWN;
          break;
      }
    }

    return true;
  }

  public boolean visitVolume(Volume volume)
  {
    volume.setCloneState(nextVolumeCloneState);
    return false;
  }

  public static void setCloneState(Collection<? extends Visitable> visitables, CloneState cloneState, boolean ignoreLuns)
  {
    CloneStateSetterVisitor cloneStateSetterVisitor = new CloneStateSetterVisitor(cloneState, ignoreLuns);
    cloneStateSetterVisitor.visit(visitables);
  }
}
