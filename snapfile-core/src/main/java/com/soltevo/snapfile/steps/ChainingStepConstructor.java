package com.soltevo.snapfile.steps;

import com.soltevo.snapfile.model.StorageComponent;

/**
 * Represents a StepConstructor which builds a Step that depends on a StorageComponent that
 * is diskward.
 * 
 * @param <T> the base class of the StorageComponent dependents
 * @param <U> the base class of the StorageComponent 
 * @param <V> base class of the Steps to execute on dependents
 * @param <W> base class of step to construct
 */
public interface ChainingStepConstructor<T extends StorageComponent, U extends StorageComponent, V extends Step<T, ?>, W extends Step<U, ?>> 
	extends StepConstructor {

}
