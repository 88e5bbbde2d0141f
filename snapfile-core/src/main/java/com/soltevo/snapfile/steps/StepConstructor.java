package com.soltevo.snapfile.steps;

/**
 * Represents the construction of a Step.
 * 
 *  Subinterfaces have the specifics on what constructors make what steps.
 * 
 */
public interface StepConstructor {

	/**
	 * StepConstructorComparator sorts on this value, with HIGH first, so it must not be null.
	 */
	public Priority getStepConstructorKeyPriority();
}
