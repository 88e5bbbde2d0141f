package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.TerminalStepConstructor;

/**
 * A factory that produces terminal steps for disconnecting.
 * 
 * 
 * @param <T> the type of storage component
 */

interface TerminalDisconnectionStepConstructor<T extends StorageComponent> extends
    DisconnectionStepConstructor, TerminalStepConstructor {

  /**
   * Unlike chaining constructors, this takes no diskward steps; force is passed to the step as
   * given.
   */
  DisconnectionStep<T, ?> constructTerminalStep(T component,
      DiscoverySession discoverySession, boolean force);

}
