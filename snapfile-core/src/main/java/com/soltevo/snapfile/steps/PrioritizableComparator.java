/*
 * Orders Prioritizables by Priority declaration order, so HIGH sorts before MEDIUM and LOW.
 */
package com.soltevo.snapfile.steps;

import java.io.Serializable;
import java.util.Comparator;

public class PrioritizableComparator implements Comparator<Prioritizable>, Serializable {

	@Override
	public int compare(Prioritizable o1, Prioritizable o2) {
		return o1.getPriority().compareTo(o2.getPriority());
	}

}
