/*
 * Adds two outputs, the dataset name and the backup version, to the snap point group
 * decomposition. Both are read from the same inherited input group, viewed as a
 * ProtectedSnapPointGroup.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.model.ProtectedSnapPointGroup;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DecomposeProtectedSnapPointGroupTask extends DecomposeSnapPointGroupTask
{
  /**
   * Casts the inherited input, so a group of any other type makes both output getters throw
   * ClassCastException.
   */
  private ProtectedSnapPointGroup getProtectedSnapPointGroup()
  {
    return (ProtectedSnapPointGroup) super.getSnapPointGroup();
  }

  @TaskOutput
  public String getDatasetName()
  {
    return getProtectedSnapPointGroup().getDatasetName();
  }

  @TaskOutput
  public Integer getBackupVersion()
  {
    return getProtectedSnapPointGroup().getBackupVersion();
  }
}
