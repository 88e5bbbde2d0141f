/*
 * ConnectionNameMapper uses the first generator whose canGenerateName accepts a component, then
 * asks it for the connected name.
 */
package com.soltevo.snapfile.connect.mapping;

import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

interface NameGenerator<T extends StorageComponent> {

  boolean canGenerateName(final StorageComponent component);

  String generateConnectedName(final ConnectMappings mappings, final T sourceComponent,
      Snapshot snapshot);

}
