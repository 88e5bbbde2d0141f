package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * <code>StorageSystemRestoreScopeCalculationConstructor</code> represents a <code>RestoreScopeCalculationConstructor</code>
 * that supports constructing a <code>RestoreScopeCalculation</code> for a StorageSystem.
 * 
 * The storage system itself is not reverted but at least one partial underlying component might.
 * Therefore, storage systems are treated specially.
 */
@Component
class StorageSystemRestoreScopeCalculationConstructor implements RestoreScopeCalculationConstructor<StorageSystem> {

	/**
	 * Matches any StorageSystem. The restore parameters are ignored.
	 */
	public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
		return storageComponent instanceof StorageSystem;
	}

	public Priority getPriority() {
		return Priority.LOW;
	}

	public RestoreScopeCalculation constructRestoreScopeCalculation(StorageSystem storageSystem,
			RestoreStepParameters restoreStepParameters) {
		return new StorageSystemRestoreScopeCalculation();
	}

	/**
	 * Holds no state. Every update yields PARTIAL whatever the contained scope, snap point or
	 * trail, so a storage system never reports FULL or REVERTIBLE.
	 */
	private static class StorageSystemRestoreScopeCalculation extends AbstractRestoreScopeCalculation {

		@Override
		protected RestoreScope recalculateScope(StorageComponent containedComponent,
				RestoreScope containedComponentScope, SnapPoint snapPoint,
				List<StorageComponent> storageComponentTrail,
				Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
				RestoreStepParameters restoreStepParameters) {
			return RestoreScope.PARTIAL;
		}

	}

}
