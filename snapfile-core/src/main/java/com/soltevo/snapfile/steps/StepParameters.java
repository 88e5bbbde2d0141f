package com.soltevo.snapfile.steps;

/**
 * Represents an object that can parametrize the behaviour of a Step
 * when it is executed.
 * 
 */
public interface StepParameters {
	
}
