package com.soltevo.snapfile.steps;

import java.util.Arrays;
import java.util.Collection;

/**
 * Represents the priority of a step or of a step key.
 * 
 * The priority will be used by StepConstructors to work out which Step the step
 * key they lookup should be of.
 * 
 */
public enum Priority {
	/**
	 * High priority means that this StepConstructor is more likely to be chosen
	 * than a subsequent one.
	 */
	HIGH, 
	/**
	 * Medium priority means that this StepConstructor is less likely to be chosen
	 * than a previous one, and more likely to be chosen than a later one.
	 */
	MEDIUM, 
	/**
	 * Low priority means that this StepConstructor is less likely to be chosen
	 * than a previous one. It will be used as a last resort.
	 */
	LOW();
	
	/**
	 * Returns the highest priority in a list of priorities
	 */
	public static Priority max(Priority... priorities) {
		return max(Arrays.asList(priorities));
	}
	
	/**
	 * Returns the highest priority in a list of priorities
	 */
	public static Priority max(Collection<Priority> priorities) {
		Priority max = null;
		for(Priority priority: priorities) {
			// A smaller ordinal means higher priority, so the earliest-declared constant wins. For
			// example, {LOW, HIGH, MEDIUM} gives HIGH.
			if(max == null || max.compareTo(priority) > 0) {
				max = priority;
			}
		}
		// An empty collection returns null.
		return max;
	}
	
	public static Priority lowest() {
		// This relies on declaration order, so the last constant, LOW, is the lowest.
		return Priority.values()[Priority.values().length - 1];
	}
}
