/*
 * Unchecked exception that ConnectionNameMapper throws when no name generator accepts a component.
 * It carries that component.
 */
package com.soltevo.snapfile.connect.mapping;

import com.soltevo.snapfile.model.StorageComponent;

/**
 * Exception indicating an error while generating a connection name.
 * 
 */
public class NameGenerationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Being transient, the component is not serialized, so a deserialized exception returns null
   * from getStorageComponent.
   */
  private transient StorageComponent storageComponent;

  public NameGenerationException(final StorageComponent storageComponent, final String message) {
    super(message);
    this.storageComponent = storageComponent;
  }

  public StorageComponent getStorageComponent() {
    return storageComponent;
  }

}
