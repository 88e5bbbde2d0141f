/*
 * Builds Steps for StorageComponents. For each component it picks the first StepConstructor in
 * priority order that canConstruct accepts, then makes either a terminal or a chaining step.
 * buildSteps builds a chaining step's diskward steps first, merges each new step into a compatible
 * existing one and records the result in a shared cache. chainSteps takes ready-made diskward
 * steps and does neither.
 */
package com.soltevo.snapfile.steps;

import com.soltevo.snapfile.model.StorageComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;

public abstract class StepGraphFactoryTemplate<T extends Step, U extends StepConstructor, V extends TerminalStepConstructor, W extends ChainingStepConstructor> {
	protected StepGraphFactoryTemplate(Set<T> stepCache, 
			Set<U> stepConstructors) {
		this.cachedSteps = stepCache;
		// Sorted once so lookup tries HIGH constructors before MEDIUM and LOW; for example, if a
		// HIGH and a LOW constructor both accept a component, the HIGH one is used.
		this.stepConstructors = sortStepConstructors(stepConstructors);
	}
	
	private List<U> sortStepConstructors(Set<U> stepConstructorSet) {
		List<U> stepConstructorList = new ArrayList<U>(stepConstructorSet);
		Collections.sort(stepConstructorList, new StepConstructorComparator());
		return stepConstructorList;
	}

	/**
	 * Every component gets the same diskwardSteps, and the results are neither merged with each
	 * other nor added to the cache.
	 */
	public final Set<T> chainSteps(Set<? extends StorageComponent> storageComponents, Set<T> diskwardSteps) {
		Set<T> steps = new HashSet<T>();
		for(StorageComponent storageComponent: storageComponents) {
			U stepConstructor = lookupStepConstructor(storageComponent);
			steps.add(constructStep(stepConstructor, storageComponent, diskwardSteps));
		}
		return steps;
	}
	
	public final Set<T> buildSteps(Set<? extends StorageComponent> storageComponents) {
		Set<T> steps = new HashSet<T>();
		for (StorageComponent storageComponent : storageComponents) {
			U stepConstructor = lookupStepConstructor(storageComponent);
			T step = constructStep(stepConstructor, storageComponent);
			// A step that absorbs the new one is taken out and becomes the current step, so it is
			// added back once below instead of sitting beside the step it absorbed.
			for (Iterator<T> i = steps.iterator(); i.hasNext();) {
				T existingStep = i.next();
				if (existingStep.canMergeWith(step)) {
					existingStep.mergeWith(step);
					i.remove();
					step = existingStep;
					break;
				}
			}
			// Steps from earlier calls can also absorb the new step; if one does, adding it to the
			// cache below changes nothing because it is already there.
			for (T existingStep : this.cachedSteps) {
				if (existingStep.canMergeWith(step)) {
					existingStep.mergeWith(step);
					step = existingStep;
					break;
				}
			}
			this.cachedSteps.add(step);
			steps.add(step);
		}
		return steps;
	}

	/**
	 * Looks up a StepConstructor given a StorageComponent.
	 * 
	 * If a StepConstructor is not defined for the component, this function will
	 * throw an IllegalArgumentException.
	 * 
	 * @param component object which is used to choose a StepConstructor
	 * @return the StepConstructor chosen
	 */
	private U lookupStepConstructor(StorageComponent component) {
		for (U stepConstructor : this.stepConstructors) {
			if (canConstruct(stepConstructor, component)) {
				return stepConstructor;
			}
		}
		// Spring's Assert.isTrue throws IllegalArgumentException here, so the null return is never
		// reached.
		Assert.isTrue(false, "No StepConstructor defined for class: "
				+ component.getClass());
		return null;
	}
	/**
	 * Returns whether a StepConstructor can construct a Step for a StorageComponent
	 * 
	 * @param stepConstructor
	 * @param component
	 * @return true if the StepConstructor can construct a Step for the component
	 */
	protected abstract boolean canConstruct(U stepConstructor,
			StorageComponent component);

	/**
	 * implements the double dispatch. Constructs a Chain/Terminal Step depending
	 * on the type of the StepConstructor
	 */
	protected T constructStep(U stepConstructor, StorageComponent storageComponent) {
		if (stepConstructor instanceof TerminalStepConstructor) {
			V terminalStepConstructor = (V) stepConstructor;
			return constructTerminalStep(terminalStepConstructor, storageComponent);
		} else {
			W chainingStepContructor = (W) stepConstructor;
			// Recursing through buildSteps means the diskward steps are built, merged and cached
			// before the step that depends on them.
			Set<T> diskwardSteps = buildSteps(storageComponent.getDiskwardComponents());
			return constructChainingStep(chainingStepContructor,
					storageComponent, diskwardSteps);
		}
	}
	
	/**
	 * Same dispatch as above, but a chaining step receives the given diskward steps instead of
	 * building them.
	 */
	protected T constructStep(U stepConstructor, StorageComponent storageComponent, Set<T> diskwardSteps) {
		if (stepConstructor instanceof TerminalStepConstructor) {
			V terminalStepConstructor = (V) stepConstructor;
			return constructTerminalStep(terminalStepConstructor, storageComponent);
		} else {
			W chainingStepContructor = (W) stepConstructor;
			return constructChainingStep(chainingStepContructor,
					storageComponent, diskwardSteps);
		}
	}

	protected abstract T constructChainingStep(W stepConstructor,
			StorageComponent storageComponent, Set<? extends Step> steps);

	protected abstract T constructTerminalStep(V stepConstructor,
			StorageComponent storageComponent);

	/**
	 * Supplied by the caller and grown by each buildSteps call.
	 */
	private Set<T> cachedSteps;

	private List<U> stepConstructors;
}
