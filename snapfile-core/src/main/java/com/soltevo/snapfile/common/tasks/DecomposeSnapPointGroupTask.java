/*
 * Flow task that splits a snap point group into the root storage components to work on, optionally
 * narrowed to the identifiers passed as files. Execute walks every snap point, takes its root
 * components and notes every snapshot's absolute path. It fails if any requested identifier
 * matched nothing. The group input is required; files is optional.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DecomposeSnapPointGroupTask implements Task
{
  private SnapPointGroup snapPointGroup;
  private Set<String> files;
  private Set<StorageComponent> rootStorageComponents;

  public void execute() throws Exception
  {
    // Rebuilt on each run, so the outputs reflect only the latest execute.
    rootStorageComponents = new HashSet<>();

    // Starts as a copy of the request and shrinks as matches are found; whatever remains matched
    // no root component of any snap point.
    Set<String> unresolvedFiles = new HashSet<>();
    if (files != null)
    {
      unresolvedFiles.addAll(files);
    }

    Set<String> fullSnapshotNames = new HashSet<>();
    for (SnapPoint snapPoint : snapPointGroup.getSnapPoints())
    {
      Set<? extends StorageComponent> rootStorageComponentsForSnapPoint = snapPoint.getRootStorageComponents();

      // A null files input means no filter, so every root component of every snap point is taken.
      // A non-null empty set instead selects nothing and raises no error.
      if (files == null)
      {
        rootStorageComponents.addAll(rootStorageComponentsForSnapPoint);
      }
      else
      {
        for (StorageComponent rootStorageComponent : rootStorageComponentsForSnapPoint)
        {
          // One identifier may match several components, and one component several identifiers;
          // every match is kept.
          for (String identifier : files)
          {
            if (rootStorageComponent.isIdentifiedBy(identifier))
            {
              rootStorageComponents.add(rootStorageComponent);
              unresolvedFiles.remove(identifier);
            }
          }
        }
      }

      for (Snapshot snapshot : snapPoint.getSnapshots())
      {
        fullSnapshotNames.add(snapshot.getAbsolutePath());
      }
    }

    // Example: files {a, b}, where only a identifies a component, leaves {b}. The message then
    // lists the snapshot paths, followed by b on its own line, indented two spaces.
    if (!unresolvedFiles.isEmpty())
    {
      StringBuilder message = new StringBuilder();
      message.append(MessageBundle.localizeMessage(MsgKey.DISCOVERY_IDENTIFIER_NOT_IN_SNAPSHOT, new Object[] {fullSnapshotNames}));

      for (String unresolvedFile : unresolvedFiles)
      {
        message.append(System.getProperty("line.separator"));
        message.append("  ");
        message.append(unresolvedFile);
      }

      throw new IllegalArgumentException(message.toString());
    }
  }

  @TaskInput
  public void setFiles(Set<String> files)
  {
    this.files = files;
  }

  protected SnapPointGroup getSnapPointGroup()
  {
    return snapPointGroup;
  }

  @TaskInput
  public void setSnapPointGroup(SnapPointGroup snapPointGroup)
  {
    this.snapPointGroup = snapPointGroup;
  }

  @TaskOutput
  public Set<StorageComponent> getRootStorageComponents()
  {
    return rootStorageComponents;
  }

  @TaskOutput
  public StorageComponent getRootStorageComponent()
  {
    return CollectionUtils.getSingleMember(rootStorageComponents);
  }
}
