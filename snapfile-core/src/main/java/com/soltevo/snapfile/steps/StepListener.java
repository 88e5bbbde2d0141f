package com.soltevo.snapfile.steps;

/**
 * Represents an object that listens to events before and after
 * a Step is executed.
 * 
 */
public interface StepListener {
	/**
	 * Takes wildcard steps so one listener can observe every Step type.
	 */
	public void beforeExecute(Step<?, ?> step);
	public void afterExecute(Step<?, ?> step);

}
