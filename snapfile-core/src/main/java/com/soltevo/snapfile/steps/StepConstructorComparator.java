/*
 * Orders StepConstructors by key priority in enum declaration order, so an ascending sort puts
 * HIGH constructors first.
 */
package com.soltevo.snapfile.steps;

import java.io.Serializable;
import java.util.Comparator;

public class StepConstructorComparator implements Comparator<StepConstructor>, Serializable {

	@Override
	public int compare(StepConstructor o1, StepConstructor o2) {
		return o1.getStepConstructorKeyPriority().compareTo(o2.getStepConstructorKeyPriority());
	}

	
}
