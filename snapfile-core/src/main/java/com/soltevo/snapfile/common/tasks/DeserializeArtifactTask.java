/*
 * Flow task that turns an artifact's opaque content back into an object through the injected
 * ObjectSerializer. The artifact must be set before execute. The result is typed only as Object,
 * so each later task receives it under the type it declares.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.Artifact;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DeserializeArtifactTask implements Task
{
  @Autowired
  private ObjectSerializer objectSerializer;

  private Artifact artifact;
  private Object deserializedObject;

  public void execute() throws Exception
  {
    // The output stays null until this runs, and each run replaces it.
    deserializedObject = objectSerializer.read(artifact.getOpaque());
  }

  @TaskInput
  public void setArtifact(Artifact artifact)
  {
    this.artifact = artifact;
  }

  @TaskOutput(downcastable=true)
  public Object getDeserializedObject()
  {
    return deserializedObject;
  }
}
