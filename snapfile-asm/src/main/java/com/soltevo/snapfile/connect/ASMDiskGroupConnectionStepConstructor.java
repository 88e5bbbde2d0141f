/*
 * Builds the connection step for an ASM disk group.
 * generateSourceComponentToConnectedIdentifiersMap maps the source group, its first snapshot and
 * the connect mappings to a connected path and stores the new group name; doExecute needs that
 * name, so it must run first. doExecute connects every source disk through the diskward steps and
 * writes the new group name into each connected disk's header. It then has the local ASM instance
 * find and mount the group, reads the disk list back to copy compound indexes onto the connected
 * disks, and returns a new ASMDiskGroup.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.oracle.asm.ASMDiskGroupInfo;
import com.soltevo.oracle.asm.ASMDiskHeader;
import com.soltevo.oracle.asm.ASMDiskInfo;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.connect.mapping.ConnectionNameMapper;
import com.soltevo.snapfile.logging.asm.MsgKey;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.FileStorageComponent;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ASMDiskGroupConnectionStepConstructor implements ChainingConnectionStepConstructor<ASMDiskGroup, ASMDisk>
{
  @Autowired
  private LocalASMInstance localASMInstance;
  @Autowired
  private ConnectionNameMapper connectionNameMapper;

  @Override
  public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters)
  {
    return storageComponent instanceof ASMDiskGroup;
  }

  @Override
  public Priority getStepConstructorKeyPriority()
  {
    return Priority.MEDIUM;
  }

  @Override
  public ConnectionStep<ASMDiskGroup, ?> constructChainingStep(ASMDiskGroup sourceASMDiskGroup, Set<ConnectionStep<ASMDisk, ?>> diskwardSteps, ConnectionStepParameters stepParameters)
  {
    return new ASMDiskGroupConnectionStep(sourceASMDiskGroup, diskwardSteps, stepParameters);
  }

  private class ASMDiskGroupConnectionStep extends AbstractChainingConnectionStep<ASMDiskGroup, ASMDisk, ASMDiskGroupConnectionStep>
  {
    private ConnectionStepParameters connectionStepParameters;
    /**
     * Null until the identifier map is generated; doExecute uses it for header writes and queries.
     */
    private String connectedASMDiskGroupName;

    private ASMDiskGroupConnectionStep(ASMDiskGroup sourceASMDiskGroup, Set<ConnectionStep<ASMDisk, ?>> diskwardSteps, ConnectionStepParameters connectionStepParameters)
    {
      super(sourceASMDiskGroup, diskwardSteps);
      this.connectionStepParameters = connectionStepParameters;
    }

    @Override
    Map<ASMDiskGroup, DefiniteIdentifier<ASMDiskGroup>> generateSourceComponentToConnectedIdentifiersMap()
    {
      // Uses the first snapshot found for the source group, so at least one must exist.
      Snapshot snapshot = getSnapshotBucket().findSnapshotsFor(getSourceStorageComponent()).iterator().next();
      String connectedASMDiskAbsoluteIdentifier = connectionNameMapper.mapConnectionName(connectionStepParameters.getConnectMappings(), getSourceStorageComponent(), snapshot);
      // ASMFile parses the mapped absolute identifier; its disk group name becomes the connected
      // group's name and its absolute path the definite identifier.
      ASMFile diskGroupASMFile = new ASMFile(connectedASMDiskAbsoluteIdentifier);

      connectedASMDiskGroupName = diskGroupASMFile.getDiskGroupName();

      return Collections.singletonMap(getSourceStorageComponent(), new DefiniteIdentifier<ASMDiskGroup>(diskGroupASMFile.getAbsolutePath(), ASMDiskGroup.class));
    }

    @Override
    protected Map<ASMDiskGroup, ASMDiskGroup> doExecute()
    {
      Set<ASMDisk> connectedASMDisks = new HashSet<ASMDisk>();

      // Each source disk goes to every diskward step; null results are skipped and the set keeps
      // only one of any equal disks.
      for (ASMDisk sourceDisk : getSourceStorageComponent().getASMDisks())
        for (ConnectionStep<ASMDisk, ?> diskwardStep : getDiskwardSteps())
        {
          ASMDisk connectedDisk = diskwardStep.execute(sourceDisk);
          if (connectedDisk != null)
            connectedASMDisks.add(connectedDisk);
        }

      for (ASMDisk connectedASMDisk : connectedASMDisks)
      {
        // set disk group name
        FileStorageComponent underlyingFileStorageComponent = ModelUtils.firstDiskwardStorageComponentOfType(FileStorageComponent.class, connectedASMDisk);
        // The header of the first file storage beneath each connected disk gets the new group
        // name, which the following query looks up.
        ASMDiskHeader asmDiskHeader = new ASMDiskHeader(underlyingFileStorageComponent.getFile());
        asmDiskHeader.writeDiskGroupName(connectedASMDiskGroupName);
      }

      ASMDiskGroupInfo connectedASMDiskGroupInfo = localASMInstance.queryDiskGroup(connectedASMDiskGroupName);
      // Null means the ASM instance found no group by that name; the error lists the underlying
      // disk paths and the instance SID.
      if (connectedASMDiskGroupInfo == null)
      {
        Set<String> asmDiskPaths = CollectionUtils.transform(connectedASMDisks, new HashSet<String>(), new Transformer<ASMDisk, String>()
        {
          @Override
          public String transform(ASMDisk asmDisk)
          {
            return asmDisk.getUnderlyingStorageComponent().getAbsoluteIdentifier();
          }
        });

        throw new IllegalStateException(MessageBundle.localizeMessage(MsgKey.CONNECT_ASM_DISKS_NOT_DISCOVERED, asmDiskPaths, localASMInstance.getSID()));
      }
      localASMInstance.mountDiskGroup(connectedASMDiskGroupInfo);

      // query the disk group metadata again now that it is mounted
      connectedASMDiskGroupInfo = localASMInstance.queryDiskGroup(connectedASMDiskGroupName);

      // set disk compound indexes BEFORE creating the asm disk group
      List<ASMDiskInfo> connectedASMDiskInfos = localASMInstance.queryDisks(connectedASMDiskGroupInfo);
      // Keys the mounted group's disk infos by disk name so each connected disk can find its own.
      Map<String, ASMDiskInfo> connectedASMDiskInfoMap = CollectionUtils.index(connectedASMDiskInfos, new Transformer<ASMDiskInfo, String>()
      {
        @Override
        public String transform(ASMDiskInfo asmDiskInfo)
        {
          return asmDiskInfo.getName();
        }
      });

      // Each connected disk's name must appear in the mounted group's disk list, because its
      // compound index is read from the entry under that name.
      for (ASMDisk connectedASMDisk : connectedASMDisks)
        connectedASMDisk.setCompoundIndex(connectedASMDiskInfoMap.get(connectedASMDisk.getName()).getCompoundIndex());

      // The group number comes from the query made after mounting.
      ASMDiskGroup connectedASMDiskGroup = new ASMDiskGroup(connectedASMDiskGroupName, connectedASMDiskGroupInfo.getGroupNumber(), connectedASMDisks);

      return Collections.singletonMap(getSourceStorageComponent(), connectedASMDiskGroup);
    }

    @Override
    public boolean equals(Object other)
    {
      return super.equals(other);
    }

    @Override
    public int hashCode()
    {
      return super.hashCode();
    }
  }
}
