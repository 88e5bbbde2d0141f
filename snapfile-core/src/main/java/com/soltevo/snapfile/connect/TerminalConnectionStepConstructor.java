package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.TerminalStepConstructor;

/**
 * A factory that produces terminal steps for connecting.
 * 
 * 
 * @param <T> the type of storage component
 */

interface TerminalConnectionStepConstructor<T extends StorageComponent> extends
    ConnectionStepConstructor, TerminalStepConstructor {

  /**
   * Builds a connection step for the component from the given snap point, with no step chained
   * after it.
   */
  ConnectionStep<T, ?> constructTerminalStep(T component, SnapPoint snapPoint,
      ConnectionStepParameters parameters);

}
