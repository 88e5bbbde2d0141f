package com.soltevo.snapfile.steps;

/**
 * Represents an object that has a Priority.
 * 
 * Comparing Prioritizables will order Prioritizables with higher priority first.
 * 
 */
public interface Prioritizable {
	/**
	 * Comparators call compareTo on this value, so it must never be null.
	 */
	public Priority getPriority();
}
