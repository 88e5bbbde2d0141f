/*
 * Builds the connection step for a single ASM disk. The step runs its one diskward step on the
 * disk's underlying storage and wraps the connected result in a new ASMDisk under the source
 * disk's name. It reports no connected identifiers and counts every disk as connected; naming,
 * header rewriting and compound indexes are left to the disk group connection step, which runs
 * these steps for each source disk.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class ASMDiskConnectionStepConstructor implements ChainingConnectionStepConstructor<ASMDisk, StorageComponent>
{
  @Override
  public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters)
  {
    // Selected for any ASMDisk, whatever the parameters.
    return storageComponent instanceof ASMDisk;
  }

  @Override
  public Priority getStepConstructorKeyPriority()
  {
    return Priority.MEDIUM;
  }

  @Override
  public ConnectionStep<ASMDisk, ?> constructChainingStep(ASMDisk sourceASMDisk, Set<ConnectionStep<StorageComponent, ?>> diskwardSteps, ConnectionStepParameters stepParameters)
  {
    // Changes the shared parameters object, not just this step, marking the connection as
    // persistent.
    stepParameters.setPersist(true);

    // Exactly one diskward step is expected; it connects the storage beneath the disk.
    return new ASMDiskConnectionStep(sourceASMDisk, CollectionUtils.getSingleMember(diskwardSteps));
  }

  private class ASMDiskConnectionStep extends AbstractChainingConnectionStep<ASMDisk, StorageComponent, ASMDiskConnectionStep>
  {
    public ASMDiskConnectionStep(ASMDisk sourceASMDisk, ConnectionStep<StorageComponent, ?> diskwardStep)
    {
      super(sourceASMDisk, diskwardStep);
    }

    @Override
    Map<ASMDisk, DefiniteIdentifier<ASMDisk>> generateSourceComponentToConnectedIdentifiersMap()
    {
      /*
       * No connected identifiers are generated for ASM disks; the connected disks
       * are produced on behalf of the ASM disk group step.
       */
      return Collections.emptyMap();
    }

    @Override
    public boolean didConnect(ASMDisk connectedASMDisk)
    {
      /*
       * This disk is reconnectable period, as it will be used by a disk group.
       */
      return true;
    }

    @Override
    protected Map<ASMDisk, ASMDisk> doExecute()
    {
      StorageComponent connectedUnderlyingStorageComponent = getDiskwardStep().execute(getSourceStorageComponent().getUnderlyingStorageComponent());
      // The new disk has a null first argument and no compound index yet; the disk group step sets
      // the compound index once the group is mounted.
      ASMDisk connectedASMDisk = new ASMDisk(null, getSourceStorageComponent().getName(), connectedUnderlyingStorageComponent);

      return Collections.singletonMap(getSourceStorageComponent(), connectedASMDisk);
    }
  }
}
