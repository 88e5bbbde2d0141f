package com.soltevo.snapfile.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.api.restore.mapping.FileMappingType;
import com.soltevo.snapfile.api.restore.mapping.MountpointMappingType;
import com.soltevo.snapfile.api.restore.mapping.RawMappingType;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
import com.soltevo.snapfile.steps.StepConstructorComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * One instance per "operation" scope, so cachedRestoreSteps lets steps merge across every graph
 * this factory builds during that operation.
 */
@Scope(value = "operation")
@Component
public class RestoreStepGraphFactory
{
	private static final NALogger					logger	= NALogger.getLogger();

	private List<RestoreStepConstructor>			restoreStepConstructors;

	/**
	 * Every step this factory has produced so far; mergeRestoreSteps searches it for a step that
	 * can absorb a new one.
	 */
	private Set<RestoreStep>						cachedRestoreSteps			= new HashSet<>();

	private Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations;

	// generally, leaf storage component - root
	public RestoreStepGraph createRestoreStepGraph(StorageComponent storageComponent, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters)
	{
		// A null result means no step could be built somewhere down to the leaf components.
		RestoreStepGraph restoreStepGraph = doCreateRestoreStepGraph(Collections.singleton(storageComponent), snapPoint, restoreStepParameters);
		Assert.state(restoreStepGraph != null); // given a faulty implementation of RestoreStepConstructor, might not be true
		return restoreStepGraph;
	}

	/**
	 * Given a set of root storage components (primary), create Restore Step Graph
	 * @param snapPointGroup - snap point group for all the rootStorageComponents
	 */
	public RestoreStepGraph createRestoreStepGraph(Set<StorageComponent> rootStorageComponents
			, SnapPointGroup snapPointGroup, RestoreStepParameters restoreStepParameters) throws Exception
	{
		Set<RestoreStep> rootRestoreSteps = new HashSet<>();
		Set<StorageComponent> restoreStepcomputedComponents = new HashSet<StorageComponent>();

		for (StorageComponent rootStorageComponent : rootStorageComponents)
		{
			logger.internal("Storage component: %s", rootStorageComponent.getAbsoluteIdentifier());

			// Starts as the root, and may be replaced below by the root's single diskward
			// component when that component's scope is FULL.
			StorageComponent restoreStorageComponent = rootStorageComponent;

			Set<? extends StorageComponent> diskwardComponents = rootStorageComponent.getDiskwardComponents();

			StorageComponent firstDiskwardComponent = diskwardComponents.isEmpty() ? null : diskwardComponents.iterator().next();

			if (firstDiskwardComponent != null)
				logger.internal("First Diskward component is : %s, Total diskward components : %d, Scope is: %s"
					, firstDiskwardComponent.getAbsoluteIdentifier()
					, diskwardComponents.size()
					, restoreScopeCalculations.get(firstDiskwardComponent).getScope().toString());

			if (diskwardComponents.size() == 1
					&& RestoreScope.FULL == restoreScopeCalculations.get(firstDiskwardComponent).getScope())
			{
				// Only 1 diskward component and if its restore scope is FULL, then skip optimization if we are restoring to alternate location
				if (!alternateLocationUsed(restoreStepParameters))
				{
					// treat the diskward component as root and create restore step for it
					restoreStorageComponent = firstDiskwardComponent;
				}
				else
				{
					logger.internal("Restore from secondary to an alternate location needs to skip optimization in restore step");
				}
			}

			// restore steps for this component were already computed, so they are created only once
			if (restoreStepcomputedComponents.contains(restoreStorageComponent))
			{
				continue;
			}

			// With a group, one step set is built per snap point that findSnapPointsFor reports
			// for this root; without a group, the snap point is null.
			if (snapPointGroup != null)
			{
				/* root storage components grouped by snap point,
				 * they are in the same group as per protectScope
				 * but forms a separate subgroup(according to snap point)
				 * if their snap point is different.
				 */
				Map<SnapPoint, Set<StorageComponent>> rootStorageComponentsBySnapPoint
				= snapPointGroup.findSnapPointsFor(Collections.singleton(rootStorageComponent));

				for (Map.Entry<SnapPoint, Set<StorageComponent>> entry : rootStorageComponentsBySnapPoint.entrySet())
				{
					SnapPoint snapPoint = entry.getKey();
					Set<StorageComponent> rootStorageComponentsForSnapPoint = entry.getValue();

					createRestoreStepforStorageComponent(restoreStorageComponent, rootStorageComponent
							, snapPoint, restoreStepParameters, rootRestoreSteps, restoreStepcomputedComponents);
				}
			}
			else
			{
				createRestoreStepforStorageComponent(restoreStorageComponent, rootStorageComponent
						, null, restoreStepParameters, rootRestoreSteps, restoreStepcomputedComponents);
			}
		}

		return new RestoreStepGraph(rootRestoreSteps);
	}

	/**
	 * Builds the graph for storageComponent. If that fails, it falls back to a terminal step for
	 * the root component, which may differ from storageComponent. Only a successful graph marks
	 * storageComponent as computed, so the fallback path runs again for any later root that maps
	 * to the same component.
	 */
	private void createRestoreStepforStorageComponent(StorageComponent storageComponent, StorageComponent rootStorageComponent
			, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters, Set<RestoreStep> rootRestoreSteps
			, Set<StorageComponent> restoreStepcomputedComponents) throws Exception
	{
		RestoreStepGraph restoreStepGraph = doCreateRestoreStepGraph(Collections.singleton(storageComponent)
				, snapPoint, restoreStepParameters);

		if (null == restoreStepGraph)
		{
			// The fallback uses rootStorageComponent, not the diskward component substituted for
			// it.
			RestoreStep restoreStep = createTerminalRestoreStep(rootStorageComponent, snapPoint, restoreStepParameters);

			if (null == restoreStep)
			{
				// Neither a graph nor a terminal step could be built, so restore cannot proceed
				// for this root.
				throw new Exception(MessageBundle.localizeMessage(MsgKey.RESTORE_NORESTORESTEP,
						new Object[] { rootStorageComponent.getAbsoluteIdentifier() }));
			}

			mergeRestoreSteps(restoreStep, rootRestoreSteps);

		}
		else
		{
			rootRestoreSteps.addAll(restoreStepGraph.getRootRestoreSteps());
			restoreStepcomputedComponents.add(storageComponent);
		}
	}

	private RestoreStep createTerminalRestoreStep(StorageComponent storageComponent, SnapPoint snapPoint
			, RestoreStepParameters restoreStepParameters)
	{
		RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
		RestoreScope restoreScope = restoreScopeCalculation.getScope();
		TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey
			= new TerminalRestoreStepConstructorKey<>(storageComponent, restoreScope, snapPoint, restoreStepParameters
					, restoreScopeCalculations);
		TerminalRestoreStepConstructor terminalRestoreStepConstructor
			= lookupTerminalStepConstructor(terminalRestoreStepConstructorKey);

		if (terminalRestoreStepConstructor == null)
		{
			return null;
		}

		return terminalRestoreStepConstructor.constructTerminalStep(terminalRestoreStepConstructorKey);

	}

	/** - to find if there is an existing cached restore step that can be merged with the restore step we are looking at
	 * If true - merge to create a single step
	 * -- params ::
	 * restoreStep - restore step we are looking at, input
	 * restoreSteps - set the resulting step is added to, output
	 */
	private void mergeRestoreSteps(RestoreStep restoreStep, Set<RestoreStep> restoreSteps)
	{
		// The first cached step that accepts the new one wins. The matching step is removed before
		// mergeWith and added back afterwards, so the set never holds it while it changes.
		for (Iterator<RestoreStep> iterator = cachedRestoreSteps.iterator(); iterator.hasNext();)
		{
			RestoreStep existingStep = iterator.next();

			if (existingStep.canMergeWith(restoreStep))
			{
				/*
				 * Iterator.remove() is considered safe while iterating
				 */
				iterator.remove();
				existingStep.mergeWith(restoreStep);
				// From here on the merged existing step stands in for the new one in both sets.
				restoreStep = existingStep;
				break;
			}
		}

		cachedRestoreSteps.add(restoreStep);
		restoreSteps.add(restoreStep);
	}

	/**
	 * Recursive walk from the given components down to the leaves. It returns null as soon as any
	 * component fails. A leaf always returns null, so its parent must rely on a terminal step;
	 * otherwise the null spreads up to the root.
	 */
	private RestoreStepGraph doCreateRestoreStepGraph(Set<? extends StorageComponent> storageComponents
		, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters)
	{
		Set<RestoreStep> restoreSteps = new HashSet<>();

		for (StorageComponent storageComponent : storageComponents)
		{
			RestoreScopeCalculation restoreScopeCalculation = restoreScopeCalculations.get(storageComponent);
			RestoreScope restoreScope = restoreScopeCalculation.getScope();

			/* this is leaf node - if diskwardComponents is empty, couldn't construct restore step for this
			 * storage component using any of the available step constructors
			 */
			if (storageComponent.getDiskwardComponents().isEmpty())
			{
				return null;
			}

			// Diskward components are resolved first, so their graph's terminating priority is
			// known before choosing between a terminal and a chaining step here.
			RestoreStepGraph diskwardRestoreStepGraph = doCreateRestoreStepGraph(storageComponent.getDiskwardComponents(), snapPoint
					, restoreStepParameters);

			TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey
				= new TerminalRestoreStepConstructorKey<>(storageComponent, restoreScope, snapPoint, restoreStepParameters
						, restoreScopeCalculations);
			TerminalRestoreStepConstructor terminalRestoreStepConstructor
				= lookupTerminalStepConstructor(terminalRestoreStepConstructorKey);
			RestoreStep restoreStep;

			// Handle the case where there was a failure to construct a restore step for the diskward components
			if (diskwardRestoreStepGraph == null)
			{
				// if we can't construct a terminal step, then there's no option but to fail restore step graph generation
				if (terminalRestoreStepConstructor == null)
				{
					return null;
				}
				restoreStep = terminalRestoreStepConstructor.constructTerminalStep(terminalRestoreStepConstructorKey);
				if (restoreStep == null)
				{
					return null;
				}
			}

			// or the diskward components were successfully walked
			else
			{
				/* Check and use terminal step if its lower priority is returned. There could be multiple
				 * terminal step for a storage component, so maybe for diskward component it is using chain
				 * step constructor but the same storage component may have a better (and cheaper) terminal
				 * step available.
				 */
				RestoreStep terminalRestoreStep = terminalRestoreStepConstructor != null ? terminalRestoreStepConstructor
					.constructTerminalStep(terminalRestoreStepConstructorKey)
					: null;

				// pick up terminal step if its priority is lower than the priority of the diskward graph
				if (terminalRestoreStep != null
					&& terminalRestoreStep.getTerminatingPriority().compareTo(diskwardRestoreStepGraph.getTerminatingPriority()) < 0)
				{
					restoreStep = terminalRestoreStep;
				}

				// else use chaining step
				else
				{
					ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey
						= new ChainingRestoreStepConstructorKey<>(storageComponent, restoreScope, snapPoint, restoreStepParameters
								, restoreScopeCalculations);
					ChainingRestoreStepConstructor chainingRestoreStepConstructor
						= lookupChainingStepConstructor(chainingRestoreStepConstructorKey);

					/* if chaining step is not defined for the StorageComponent and terminal step failed/returned null
					 * then return null
					 */
					if (chainingRestoreStepConstructor == null)
					{
						if (terminalRestoreStep == null)
						{
							return null;
						}

						restoreStep = terminalRestoreStep;
					}

					else
					{
						Set<RestoreStep> diskwardSteps = diskwardRestoreStepGraph.getRootRestoreSteps();
						// The chaining step wraps the root steps of the diskward graph.
						restoreStep = chainingRestoreStepConstructor.constructChainingStep(chainingRestoreStepConstructorKey
								, diskwardSteps);
					}
				}
			}

			mergeRestoreSteps(restoreStep, restoreSteps);
		}

		return new RestoreStepGraph(restoreSteps);
	}

	private TerminalRestoreStepConstructor lookupTerminalStepConstructor(
		TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey)
	{
		// The list is sorted by StepConstructorComparator, so the first constructor in that order
		// that accepts the key is used, even if a later one also would.
		for (RestoreStepConstructor restoreStepConstructor : restoreStepConstructors)
		{
			if (restoreStepConstructor instanceof TerminalRestoreStepConstructor)
			{
				TerminalRestoreStepConstructor terminalRestoreStepConstructor = (TerminalRestoreStepConstructor) restoreStepConstructor;

				if (terminalRestoreStepConstructor.canConstructTerminalStep(terminalRestoreStepConstructorKey))
				{
					return terminalRestoreStepConstructor;
				}
			}
		}

		return null;
	}

	private ChainingRestoreStepConstructor lookupChainingStepConstructor(
		ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey)
	{
		for (RestoreStepConstructor restoreStepConstructor : restoreStepConstructors)
		{
			if (restoreStepConstructor instanceof ChainingRestoreStepConstructor)
			{
				ChainingRestoreStepConstructor chainingRestoreStepConstructor = (ChainingRestoreStepConstructor) restoreStepConstructor;

				if (chainingRestoreStepConstructor.canConstructChainingStep(chainingRestoreStepConstructorKey))
				{
					return chainingRestoreStepConstructor;
				}
			}
		}

		return null;
	}

	void setRestoreScopeCalculations(Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations)
	{
		this.restoreScopeCalculations = restoreScopeCalculations;
	}

	@Autowired
	public void setRestoreStepConstructors(Set<RestoreStepConstructor> restoreStepConstructors)
	{
		if (restoreStepConstructors == null)
		{
			this.restoreStepConstructors = null;
		}

		else
		{
			// A copy is sorted so lookup order is fixed. A null set leaves the list null.
			this.restoreStepConstructors = new ArrayList<>(restoreStepConstructors);
			Collections.sort(this.restoreStepConstructors, new StepConstructorComparator());
		}
	}

	/**
	 * True when a restore from secondary has a specification whose first non-empty mapping list
	 * (file, then mountpoint, then raw) has an entry with differing original and alternate values.
	 * Later lists are not looked at. Example: file mappings [a→a, b→c] give true; no file mappings
	 * and mountpoint [m→m] give false. Primary restores and a missing specification give false.
	 */
	public boolean alternateLocationUsed(RestoreStepParameters restoreStepParameters)
	{
		boolean altLocation = false;
		logger.internal("To find if restore to an alternal location is specified in restore spec");

		try
		{
			/* Only a restore from secondary with a restore specification is checked; the first non-empty
			 * mapping list decides whether any location differs from its original one.
			 */
			if ( !restoreStepParameters.isFromPrimary() && null != restoreStepParameters.getRestoreSpecification() )
			{
				if (null != restoreStepParameters.getRestoreSpecification().getFileMapping()
						&& restoreStepParameters.getRestoreSpecification().getFileMapping().size() != 0)
				{
					for (FileMappingType fileMappingType : restoreStepParameters.getRestoreSpecification().getFileMapping())
					{
						if (fileMappingType.getOriginalLocation().getValue()
								.equals(fileMappingType.getAlternateLocation().getValue()))
						{
							altLocation = false;
						}
						else
						{
							altLocation = true;
							break;
						}
					}
				}
				else if (null != restoreStepParameters.getRestoreSpecification().getMountpointMapping()
						&& restoreStepParameters.getRestoreSpecification().getMountpointMapping().size() != 0)
				{
					for (MountpointMappingType mountpointMappingType : restoreStepParameters.getRestoreSpecification()
							.getMountpointMapping())
					{
						if (mountpointMappingType.getOriginalLocation().getValue()
								.equals(mountpointMappingType.getAlternateLocation().getValue()))
						{
							altLocation = false;
						}
						else
						{
							altLocation = true;
							break;
						}
					}
				}

				else if (null != restoreStepParameters.getRestoreSpecification().getRawMapping()
						&& restoreStepParameters.getRestoreSpecification().getRawMapping().size() != 0)
				{
					for (RawMappingType rawMappingType : restoreStepParameters.getRestoreSpecification().getRawMapping())
					{
						if (rawMappingType.getOriginalLocation().getValue()
								.equals(rawMappingType.getAlternateLocation().getValue()))
						{
							altLocation = false;
						}
						else
						{
							altLocation = true;
							break;
						}
					}
				}
			}
			else
			{
				altLocation = false;
			}
		}
		catch (Exception e)
		{
			logger.internal(e.getLocalizedMessage());
			// Any failure while reading the specification is counted as an alternate location,
			// which skips the FULL-scope optimization.
			altLocation = true;
		}
		return altLocation;
	}
}
