/*
 * Supplies step listeners that, before a step runs on files or devices lying beneath given ASM
 * disk groups, pause so that processes holding them open can let go. A listener wraps a set of
 * disk groups. Its beforeExecute picks the affected components from the step, choosing by step
 * kind and by the first component's type, and passes them to waitForFileDescriptorsToClose. That
 * method runs ps and fuser, closes this process's ASM and target database connections, sleeps for
 * the configured time and runs fuser again. afterExecute does nothing.
 */
package com.soltevo.snapfile.common;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellExecutor;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.common.util.Transformer;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.oracle.database.OracleDatabaseFactory;
import com.soltevo.snapfile.logging.asm.MsgKey;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.FileStorageComponent;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.HostMountedFileSystemFileRestoreStepConstructor;
import com.soltevo.snapfile.steps.Step;
import com.soltevo.snapfile.steps.StepListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ASMFileHandleWorkaround
{
  private static final NALogger logger = NALogger.getLogger();
  /**
   * Time passed to Utils.sleep before the second fuser run; the log message divides it by 1000, so
   * the default 22000 is reported as 22.0.
   */
  private static final ConfigProperty<Integer> DISMOUNT_WAIT_TIME = ConfigProperty.intProperty("asm.dismountWaitTime", 22000);

  @LazilyAutowired
  private LocalASMInstance localASMInstance;
  @Autowired
  private ShellExecutor shellExecutor;
  @Autowired
  @Qualifier("applicationConfigBundle")
  private ConfigBundle configBundle;
  @Autowired
  private OperatingSystem operatingSystem;
  @Autowired
  private OracleDatabaseFactory oracleDatabaseFactory;

  /**
   * The listener only reads its set, so the immutable one-element set is enough.
   */
  public StepListener createStepListener(ASMDiskGroup asmDiskGroup)
  {
    return new ASMFileHandleWorkaroundStepListener(Collections.singleton(asmDiskGroup));
  }

  /**
   * The set is kept by reference, not copied, so additions the caller makes before the step runs
   * are seen by the listener.
   */
  public StepListener createStepListener(Set<ASMDiskGroup> asmDiskGroups)
  {
    return new ASMFileHandleWorkaroundStepListener(asmDiskGroups);
  }

  private class ASMFileHandleWorkaroundStepListener implements StepListener
  {
    private Set<ASMDiskGroup> asmDiskGroups;

    private ASMFileHandleWorkaroundStepListener(Set<ASMDiskGroup> asmDiskGroups)
    {
      this.asmDiskGroups = asmDiskGroups;
    }

    @Override
    public void beforeExecute(Step<?, ?> step)
    {
      // Only the first component's type picks the branch below, and the casts then treat the whole
      // set as that type; an empty set means there is nothing to wait for.
      Set<? extends StorageComponent> storageComponents = step.getStorageComponents();
      if (storageComponents.isEmpty())
        return;
      StorageComponent storageComponent = storageComponents.iterator().next();
      String platform = operatingSystem.getPlatform(); // example: "aix"

      // For a single-file restore, wait only for host-mounted files that are both beneath the disk
      // groups and among the step's own components.
      if (step instanceof HostMountedFileSystemFileRestoreStepConstructor.SingleFileSnapRestoreStep)
      {
        Set<HostMountedFileSystemFile> nfsFiles = ModelUtils.allDiskwardStorageComponentsOfType(HostMountedFileSystemFile.class, asmDiskGroups);
        Set<HostMountedFileSystemFile> intersection = CollectionUtils.intersect(nfsFiles, storageComponents);
        waitForFileDescriptorsToClose(intersection);
      }
      else if (storageComponent instanceof HostMountedFileSystem)
      {
        // When whole file systems are handled, keep the disk-group files whose file system is in
        // the step; for example files /a/f1 on /a and /b/f2 on /b with only /a in the step leave
        // just /a/f1.
        Set<HostMountedFileSystemFile> nfsFiles = ModelUtils.allDiskwardStorageComponentsOfType(HostMountedFileSystemFile.class, asmDiskGroups);

        // retain the NFS files whose file systems are within scope
        Iterator<HostMountedFileSystemFile> i = nfsFiles.iterator();
        while (i.hasNext())
        {
          HostMountedFileSystemFile nfsFile = i.next();
          if (!storageComponents.contains(nfsFile.getFileSystem()))
            i.remove();
        }

        waitForFileDescriptorsToClose(nfsFiles);
      }
      else if (storageComponent instanceof RawDevice)
      {
        Set<RawDevice> rawDevices = (Set<RawDevice>) storageComponents;

        // Raw devices are waited on only on aix, hpux and linux; on any other platform the step
        // runs with no wait.
        if ("aix".equals(platform) || "hpux".equals(platform) || "linux".equals(platform))
          waitForFileDescriptorsToClose(rawDevices);
      }
      else if (storageComponent instanceof BaseDevice)
      {
        Set<BaseDevice> baseDevices = (Set<BaseDevice>) storageComponents;

        if ("aix".equals(platform) || "hpux".equals(platform) || "linux".equals(platform))
        {
          // Collects the ASMLib and raw devices beneath the disk groups; a base device under one
          // of these does not get the wait.
          Set<StorageComponent> appwardDevicesNotRequiringWorkaround = new HashSet<StorageComponent>();
          {
            appwardDevicesNotRequiringWorkaround.addAll(ModelUtils.allDiskwardStorageComponentsOfType(ASMLibDevice.class, asmDiskGroups));
            appwardDevicesNotRequiringWorkaround.addAll(ModelUtils.allDiskwardStorageComponentsOfType(RawDevice.class, asmDiskGroups));
          }

          // Works on a copy so that removals leave the step's own component set unchanged.
          Set<BaseDevice> baseDevicesRequiringWorkaround = new HashSet<BaseDevice>(baseDevices);

          // retain base devices required by the ASM disk groups and not by other appward devices not requiring the workaround
          Iterator<BaseDevice> baseDevicesRequiringWorkaroundIter = baseDevicesRequiringWorkaround.iterator();
          while (baseDevicesRequiringWorkaroundIter.hasNext())
          {
            BaseDevice baseDevice = baseDevicesRequiringWorkaroundIter.next();

            // Example: base devices d1 under a disk group and d2 under none; d2 is dropped here,
            // and if d1 lies under one of the group's ASMLib devices it is dropped below too,
            // leaving an empty set and no wait.
            if (!isDiskwardFrom(asmDiskGroups, baseDevice))
            {
              baseDevicesRequiringWorkaroundIter.remove();
              continue;
            }

            for (StorageComponent appwardDeviceNotRequiringWorkaround : appwardDevicesNotRequiringWorkaround)
            {
              if (ModelUtils.isDiskwardFrom(appwardDeviceNotRequiringWorkaround, baseDevice))
              {
                baseDevicesRequiringWorkaroundIter.remove();
                break;
              }
            }
          }

          if (!baseDevicesRequiringWorkaround.isEmpty())
            waitForFileDescriptorsToClose(baseDevicesRequiringWorkaround);
          return;
        }
      }
    }

    /**
     * True when the component is diskward of at least one starting component; false for an empty
     * starting set.
     */
    private boolean isDiskwardFrom(Set<? extends StorageComponent> startingStorageComponents, StorageComponent storageComponentToMatch)
    {
      for (StorageComponent startingStorageComponent : startingStorageComponents)
        if (ModelUtils.isDiskwardFrom(startingStorageComponent, storageComponentToMatch))
          return true;
      return false;
    }

    @Override
    public void afterExecute(Step<?, ?> step)
    {
    }
  }

  private void waitForFileDescriptorsToClose(Set<? extends FileStorageComponent> fileStorageComponents)
  {
    // Absolute identifiers of the components become the fuser arguments and appear in the log
    // message.
    Set<String> asmDiskFiles = CollectionUtils.transform(fileStorageComponents, new HashSet<String>(), new Transformer<StorageComponent, String>()
    {
      @Override
      public String transform(StorageComponent storageComponent)
      {
        return storageComponent.getAbsoluteIdentifier();
      }
    });

    // The results of ps and the first fuser run are not read here; both run before the wait.
    shellExecutor.execute(new ShellCommand("ps", "-ef"));
    // Releases this process's own ASM connection and, when a target database exists, all of its
    // connections before waiting.
    localASMInstance.closeConnection();
    if (oracleDatabaseFactory.getTargetOracleDatabaseSingleton() != null)
      oracleDatabaseFactory.getTargetOracleDatabaseSingleton().destroyAllConnections();
    // One command carrying every identifier is run both before and after the sleep, so the two
    // listings cover the same files.
    ShellCommand fuserCommand = new ShellCommand("fuser");
    fuserCommand.append(asmDiskFiles.toArray(new String[0]));
    shellExecutor.execute(fuserCommand);

    int waitTime = DISMOUNT_WAIT_TIME.lookup(configBundle);

    logger.info(MsgKey.CONNECT_ASM_WAITING_FOR_FILE_DESCRIPTORS_TO_BE_CLOSED, waitTime / 1000D, asmDiskFiles);

    // A fixed sleep with no polling: the full time passes whether or not the handles have already
    // closed.
    Utils.sleep(waitTime);

    shellExecutor.execute(fuserCommand);
  }
}
