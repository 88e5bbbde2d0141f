/*
 * Visitor that folds the clone states of visited LUNs and volumes into one CloneState, starting
 * from UNKNOWN and combining each through mergeWith. The static helpers run a fresh visitor over
 * one node or over a collection and return the folded result.
 */
package com.soltevo.snapfile.common.visitors;

import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.NoOpVisitor;
import com.soltevo.snapfile.model.Visitable;
import com.soltevo.snapfile.model.Visitor;
import com.soltevo.snapfile.model.Volume;

import java.util.Collection;

public class CloneStateGetterVisitor extends NoOpVisitor implements Visitor
{
  private CloneState cloneState = CloneState.UNKNOWN;

  public boolean visitLUN(LUN lun)
  {
    cloneState = cloneState.mergeWith(lun.getCloneState());

    // Once the merged state is CLONE, the visit reports false, ending the walk past this LUN; any
    // other state lets it go on.
    return !CloneState.CLONE.equals(cloneState);
  }

  public boolean visitVolume(Volume volume)
  {
    cloneState = cloneState.mergeWith(volume.getCloneState());
    return false;
  }

  public CloneState getCloneState()
  {
    return cloneState;
  }

  public static CloneState getCloneState(Visitable visitable)
  {
    CloneStateGetterVisitor cloneStateDetectorVisitor = new CloneStateGetterVisitor();
    cloneStateDetectorVisitor.visit(visitable);

    return cloneStateDetectorVisitor.getCloneState();
  }

  public static CloneState getCloneState(Collection<? extends Visitable> visitables)
  {
    CloneStateGetterVisitor cloneStateDetectorVisitor = new CloneStateGetterVisitor();
    cloneStateDetectorVisitor.visit(visitables);

    return cloneStateDetectorVisitor.getCloneState();
  }
}
