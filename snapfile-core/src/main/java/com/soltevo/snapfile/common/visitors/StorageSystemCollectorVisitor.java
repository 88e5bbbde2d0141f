/*
 * Visitor that adds each StorageSystem it reaches to a set supplied by the caller.
 * storageSystemsFor runs it over a collection and returns a new set of all systems found, which is
 * empty when none are met.
 */
package com.soltevo.snapfile.common.visitors;

import com.soltevo.snapfile.model.NoOpVisitor;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.model.Visitable;
import com.soltevo.snapfile.model.Visitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class StorageSystemCollectorVisitor extends NoOpVisitor implements Visitor
{
  private Set<StorageSystem> storageSystems;

  /**
   * The set is held, not copied, so results land directly in the set given to the constructor.
   */
  public StorageSystemCollectorVisitor(Set<StorageSystem> storageSystems)
  {
    this.storageSystems = storageSystems;
  }

  public boolean visitStorageSystem(StorageSystem storageSystem)
  {
    storageSystems.add(storageSystem);
    return false;
  }

  public static Set<StorageSystem> storageSystemsFor(Collection<? extends Visitable> visitables)
  {
    Set<StorageSystem> storageSystems = new HashSet<>();
    StorageSystemCollectorVisitor storageSystemCollectorVisitor = new StorageSystemCollectorVisitor(storageSystems);
    storageSystemCollectorVisitor.visit(visitables);

    return storageSystems;
  }
}
