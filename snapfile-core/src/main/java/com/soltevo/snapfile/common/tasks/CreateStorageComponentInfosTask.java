/*
 * Flow task that turns the input set of storage components into a set of StorageComponentInfo
 * objects through a new StorageComponentInfoBuilder. The input must be set before execute, and the
 * output stays null until execute has run.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

public class CreateStorageComponentInfosTask implements Task
{
  private Set<StorageComponent> storageComponents;
  private Set<StorageComponentInfo> storageComponentInfos;

  public void execute() throws Exception
  {
    storageComponentInfos = new StorageComponentInfoBuilder().buildStorageComponentInfos(storageComponents);
  }

  @TaskInput
  public void setStorageComponents(Set<StorageComponent> storageComponents)
  {
    this.storageComponents = storageComponents;
  }

  /**
   * Reassigned on every execute, so a second run replaces the earlier result rather than merging
   * with it.
   */
  @TaskOutput
  public Set<StorageComponentInfo> getStorageComponentInfos()
  {
    return storageComponentInfos;
  }
}
