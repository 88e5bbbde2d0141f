/*
 * Flow task that adds one snap point to a snap point group and passes that same group on as its
 * output. Both setters must run before execute, which dereferences the group and adds the snap
 * point it holds.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a fresh instance, so input fields are not shared between
 * flow steps.
 */
@Scope("prototype")
@Component
public class AppendSnapPointToSnapPointGroupTask implements Task
{
  private SnapPointGroup snapPointGroup;
  private SnapPoint snapPoint;

  public void execute() throws Exception
  {
    snapPointGroup.getSnapPoints().add(snapPoint);
  }

  @TaskInput
  public void setSnapPointGroup(SnapPointGroup snapPointGroup)
  {
    this.snapPointGroup = snapPointGroup;
  }

  @TaskInput
  public void setSnapPoint(SnapPoint snapPoint)
  {
    this.snapPoint = snapPoint;
  }

  @TaskOutput(downcastable=true)
  public SnapPointGroup getSnapPointGroup()
  {
    return snapPointGroup;
  }
}
