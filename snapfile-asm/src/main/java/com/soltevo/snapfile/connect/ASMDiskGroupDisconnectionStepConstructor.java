/*
 * Builds disconnection steps for ASM disk groups. Steps of this kind merge, so one step can carry
 * many groups. During preparation the step adds a file-handle listener covering all its groups to
 * the shared listener set before handing on to the parent, and its one-time prepare action drops
 * every group the local ASM instance still knows.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.oracle.asm.ASMDiskGroupInfo;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.common.ASMFileHandleWorkaround;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Constructs disconnection steps for ASM Disk Groups.
 */
@Component
class ASMDiskGroupDisconnectionStepConstructor implements ChainingDisconnectionStepConstructor<ASMDiskGroup, ASMDisk>
{
  @LazilyAutowired
  private LocalASMInstance localASMInstance;
  @Autowired
  private ASMFileHandleWorkaround asmFileHandleWorkaround;

  @Override
  public boolean canConstruct(StorageComponent storageComponent)
  {
    return storageComponent instanceof ASMDiskGroup;
  }

  @Override
  public Priority getStepConstructorKeyPriority()
  {
    return Priority.MEDIUM;
  }

  @Override
  public DisconnectionStep<ASMDiskGroup, ?> constructChainingStep(ASMDiskGroup connectedASMDiskGroup, Set<DisconnectionStep<ASMDisk, ?>> diskwardSteps, DiscoverySession discoverySession)
  {
    return new ASMDiskGroupDisconnectionStep(connectedASMDiskGroup, diskwardSteps, discoverySession);
  }

  private class ASMDiskGroupDisconnectionStep extends AbstractChainingDisconnectionStep<ASMDiskGroup, ASMDisk, ASMDiskGroupDisconnectionStep>
  {
    ASMDiskGroupDisconnectionStep(ASMDiskGroup connectedASMDiskGroup, Set<DisconnectionStep<ASMDisk, ?>> diskwardSteps, DiscoverySession discoverySession)
    {
      super(connectedASMDiskGroup, diskwardSteps, discoverySession);
    }

    @Override
    void doOneTimePrepareAction()
    {
      // After merges this set holds the groups of every merged step.
      Set<ASMDiskGroup> connectedASMDiskGroups = getStorageComponents();

      for (ASMDiskGroup connectedASMDiskGroup : connectedASMDiskGroups)
      {
        ASMDiskGroupInfo connectedASMDiskGroupInfo = localASMInstance.queryDiskGroup(connectedASMDiskGroup.getName());
        // A group the instance no longer reports is skipped rather than dropped.
        if (connectedASMDiskGroupInfo != null)
          localASMInstance.dropDiskGroup(connectedASMDiskGroupInfo);
      }
    }

    @Override
    public void cascadePrepare(Set<StepListener> stepListeners)
    {
      Set<ASMDiskGroup> connectedASMDiskGroups = getStorageComponents();
      // The listener gets this step's group set and is added before the parent cascades
      // preparation further.
      stepListeners.add(asmFileHandleWorkaround.createStepListener(connectedASMDiskGroups));
      super.cascadePrepare(stepListeners);
    }

    @Override
    public boolean canMergeWith(Step<ASMDiskGroup, ?> step)
    {
      // Any two ASM disk group disconnection steps may merge, whatever groups they hold.
      return step instanceof ASMDiskGroupDisconnectionStep;
    }

    @Override
    public void mergeWith(ASMDiskGroupDisconnectionStep other)
    {
      super.mergeWith(other);

      // Adds the other step's groups after the parent merge, so this step covers both sets of
      // groups.
      getStorageComponents().addAll(other.getStorageComponents());
    }

    @Override
    protected Class<ASMDiskGroup> getStorageComponentClass()
    {
      // Class token for ASMDiskGroup, the component type this step handles.
      return ASMDiskGroup.class;
    }
  }
}
