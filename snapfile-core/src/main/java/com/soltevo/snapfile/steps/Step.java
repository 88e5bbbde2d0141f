package com.soltevo.snapfile.steps;

import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

/**
 * Represents some computation to be done on list of StorageComponents.
 * 
 * Steps can have dependencies on other lists of StorageComponents, and
 * can be chained into a tree of dependent Steps. 
 * 
 * @param <T> the class describing the StorageComponents that this step operates on
 * @param <U> a class that fully contains this Step
 */
public interface Step<T extends StorageComponent, U> {
	/**
	 * Checks if the dependents contained within given steps can be merged into these
	 * dependents. Some Steps may need to perform some checks to see if this is possible.
	 */
	public boolean canMergeWith(Step<T, ?> steps);
	/**
	 * Updates this Step with more dependent storage components. If it's possible
	 * to merge the dependents safely, so as to reduce the amount of further processing
	 * required, then the other steps's dependents shall be merged with this Step. It is up
	 * to the Step to perform such a merge safely using canMergeWith().
	 */
	public void mergeWith(U newStorageComponents);
	/**
	 * Initialises the dependents of each Step. At the end of this operation, each
	 * Step should be ready to execute. This will work out what dependents, if any, each
	 * Step relies on to have executed already. It is up to the implementor of the step to
	 * specify this.
	 */
	public void init();
	/**
	 * Return the set of StorageComponents represented by the Step. May be an empty Set.
	 */
	public Set<T> getStorageComponents();
}
