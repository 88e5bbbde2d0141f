package com.soltevo.snapfile.steps;

/**
 * This interface represents a StepConstructor that does not depend on a step
 * at all.
 * 
 */
public interface TerminalStepConstructor extends StepConstructor {

}
