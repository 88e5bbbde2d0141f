/*
 * Builds the disk-group-level restore step for an ASM disk group, which wraps the per-disk steps
 * and picks a full or partial variant from the restore scope. The full variant dismounts the group
 * on every ASM instance that has it mounted, runs each disk step, then mounts the group again on
 * those same instances. The partial variant sets the rebalance power limit to zero on the mounted
 * instances and remembers any nonzero old value. It then hands each disk step only the extents on
 * that disk and puts the saved limits back. Both variants rely on doOneTimePrepareAction running
 * before doExecute, because the prepare step fills the fields that execute reads.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.oracle.asm.ASMCluster;
import com.soltevo.oracle.asm.ASMDiskGroupInfo;
import com.soltevo.oracle.asm.ASMInstance;
import com.soltevo.snapfile.common.ASMFileHandleWorkaround;
import com.soltevo.snapfile.logging.asm.MsgKey;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.StepListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ASMDiskGroupRestoreStepConstructor implements ChainingRestoreStepConstructor<ASMDiskGroup, ASMDisk> {

	private static final NALogger logger = NALogger.getLogger();
	
    @Autowired
    private ASMCluster asmCluster;

    @Autowired
	private ASMFileHandleWorkaround asmFileHandleWorkaround;

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }

    /**
     * Accepts only an ASMDiskGroup component with FULL or PARTIAL scope, which are exactly the two
     * cases the switch in constructChainingStep handles.
     */
    @Override
    public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
        final RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
        return chainingRestoreStepConstructorKey.getStorageComponent() instanceof ASMDiskGroup
                && (restoreScope == RestoreScope.FULL || restoreScope == RestoreScope.PARTIAL);
    }

    @Override
    public RestoreStep<ASMDiskGroup, ?> constructChainingStep(
            ChainingRestoreStepConstructorKey<ASMDiskGroup> chainingRestoreStepConstructorKey,
            Set<RestoreStep<ASMDisk, ?>> diskwardSteps) {
        final RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
        switch (restoreScope) {
            case FULL:
                return new FullASMDiskGroupRestoreStep(chainingRestoreStepConstructorKey,
                        diskwardSteps);
            case PARTIAL:
                return new PartialASMDiskGroupRestoreStep(chainingRestoreStepConstructorKey,
                        diskwardSteps);
            // Reached only if a caller skips canConstructChainingStep or passes a scope other than
            // FULL or PARTIAL.
            default:
                throw new IllegalArgumentException();
        }
    }

    class FullASMDiskGroupRestoreStep
            extends
            AbstractChainingFullRestoreStep<ASMDiskGroup, ASMDisk, FullASMDiskGroupRestoreStep> {

		/**
		 * Set in doOneTimePrepareAction from the local ASM instance and stays null until then;
		 * doExecute passes the same object to mountDiskGroup.
		 */
		private ASMDiskGroupInfo asmDiskGroupInfo;
    	/**
    	 * Holds the instances that had the group mounted at prepare time, so doExecute remounts
    	 * the group on exactly those instances.
    	 */
    	private Set<ASMInstance> asmInstancesToRemountDiskgroup;
    	
        public FullASMDiskGroupRestoreStep(
                ChainingRestoreStepConstructorKey<ASMDiskGroup> chainingRestoreStepConstructorKey,
                Set<RestoreStep<ASMDisk, ?>> diskwardSteps) {
            super(chainingRestoreStepConstructorKey, diskwardSteps);
        }
        
        @Override
        void doOneTimePrepareAction() {
            ASMDiskGroup asmDiskGroup = getStorageComponent();
			// Looks up the group by name through the local instance; the name returned in the info
			// is then used for the cluster-wide mount lookup.
			asmDiskGroupInfo = asmCluster.getLocalASMInstance().queryDiskGroup(asmDiskGroup.getName());
    		asmInstancesToRemountDiskgroup = asmCluster.getASMInstancesOnWhichDiskGroupIsMounted(asmDiskGroupInfo.getName());
    		
    		// Maps the instances to their SIDs only so the log line below can list them.
    		Collection<String> asmInstanceSIDs = CollectionUtils.transform(asmInstancesToRemountDiskgroup, new ArrayList<String>(), new Transformer<ASMInstance, String>() {
				@Override
				public String transform(ASMInstance asmInstance) {
					return asmInstance.getSID();
				}
			});
    		
    		logger.internal("Diskgroup %s is MOUNTED on ASM instances: %s", asmDiskGroup.getName(), asmInstanceSIDs);
    		
    		// Dismounts the group on each instance before any disk is rewritten; doExecute mounts
    		// it again once all disk steps have finished.
    		for (ASMInstance asmInstance : asmInstancesToRemountDiskgroup) {
    			asmInstance.dismountDiskGroup(asmDiskGroupInfo);
    			asmInstancesToRemountDiskgroup.add(asmInstance);
    		}
        }
        
        @Override
        void cascadePrepare(Set<StepListener> stepListeners) {
            ASMDiskGroup asmDiskGroup = getStorageComponent();
            // The workaround listener for this group is added before delegating, so the set that
            // super.cascadePrepare passes on already contains it.
            stepListeners.add(asmFileHandleWorkaround.createStepListener(asmDiskGroup));
            super.cascadePrepare(stepListeners);
        }

        @Override
        protected void doExecute() {
            // Disk steps run one after another; if any of them throws, the remount loop below is
            // not reached.
            for (FullRestoreStep<ASMDisk, ?> diskwardStep : getDiskwardStepsAsFull()) {
                diskwardStep.execute();
            }
            
            // Once all of the disks representing the disk group have been
            // restored, re-mount the disk group
            for (ASMInstance asmInstance : asmInstancesToRemountDiskgroup) {
				asmInstance.mountDiskGroup(asmDiskGroupInfo);
            }
        }
    }

    class PartialASMDiskGroupRestoreStep
            extends
            AbstractChainingPartialRestoreStep<ASMDiskGroup, ASMDisk, PartialASMDiskGroupRestoreStep> {

		/**
		 * Maps an instance to its asm_power_limit from before prepare, holding only nonzero
		 * values, so only the instances whose limit was changed are reset afterwards.
		 */
		private Map<ASMInstance, Integer> powerLimitsToReset = new HashMap<ASMInstance, Integer>();

        public PartialASMDiskGroupRestoreStep(
                ChainingRestoreStepConstructorKey<ASMDiskGroup> chainingRestoreStepConstructorKey,
                Set<RestoreStep<ASMDisk, ?>> diskwardSteps) {
            super(chainingRestoreStepConstructorKey, diskwardSteps);
		}
        
        @Override
        void doOneTimePrepareAction() {
        	ASMDiskGroup asmDiskGroup = getStorageComponent();
			Set<ASMInstance> asmInstances = asmCluster.getASMInstancesOnWhichDiskGroupIsMounted(asmDiskGroup.getName());
        	for (ASMInstance asmInstance : asmInstances) {
    			// The parameter comes back as a string and is parsed here; a non-numeric value
    			// throws NumberFormatException before the limit is touched.
    			int existingPowerLimit = Integer.valueOf(asmInstance.queryParameter("asm_power_limit"));
    			// A power limit of zero stops ASM rebalancing while disk extents are being
    			// rewritten underneath it.
    			asmInstance.setRebalancePowerLimit(0);
    			// Example: an instance at limit 4 is recorded as 4 and a warning is logged; an
    			// instance already at 0 is not recorded and keeps 0 after execute.
    			if (existingPowerLimit != 0) {
    				powerLimitsToReset.put(asmInstance, existingPowerLimit);
    				logger.warn(MsgKey.RESTORE_ASM_POWER_LIMIT_WARNING, asmInstance.getSID(), existingPowerLimit);
    			}
    		}
        	// Logged once per disk group, whether or not any instance had a nonzero limit.
        	logger.warn(MsgKey.RESTORE_ASM_REBALANCE_WARNING, asmDiskGroup.getName());
        }

        @Override
        void doExecute(ExtentList<ASMDiskGroup> extentList) {
                // Expects the caller to pass an ASMFileSystemExtentMapAdapter; any other
                // ExtentList type makes this cast throw ClassCastException.
                @SuppressWarnings("unchecked")
                ASMFileSystemExtentMapAdapter<ASMDiskGroup> asmFileExtentMapAdapter = (ASMFileSystemExtentMapAdapter<ASMDiskGroup>) extentList;

                for (PartialRestoreStep<ASMDisk, ?> partialRestoreStep : getDiskwardStepsAsPartial()) {
                    // Each partial disk step covers exactly one ASMDisk; the group's extents are
                    // filtered by that disk's number before being handed to it.
                    ASMDisk asmDisk = CollectionUtils.getSingleMember(partialRestoreStep
                            .getStorageComponents());
                    ExtentList<ASMDisk> asmDiskExtentList = asmFileExtentMapAdapter
                            .getExtentsForASMDisk(asmDisk);
                    partialRestoreStep.execute(asmDiskExtentList);
                }
                
			// Reset power limit for ASM rebalance.
			for (Map.Entry<ASMInstance, Integer> entry : powerLimitsToReset.entrySet()) {
				ASMInstance asmInstance = entry.getKey();
				Integer powerLimit = entry.getValue();
				asmInstance.setRebalancePowerLimit(powerLimit);
			}
        }
    }
}
