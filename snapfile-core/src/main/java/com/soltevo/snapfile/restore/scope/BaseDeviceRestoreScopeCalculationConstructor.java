/*
 * Supplies restore scope calculations for base devices. canConstruct accepts any BaseDevice at low
 * priority, and constructRestoreScopeCalculation returns a fresh calculation whose recalculation
 * is inherited from the pass-through superclass, so the device's scope follows its contained
 * components through AbstractRestoreScopeCalculation.updateScope.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * A constructor for {@link RestoreScopeCalculation}s that handle 
 * {@link BaseDevice}s by passing through the scope of contained components.
 * 
 */
@Component
class BaseDeviceRestoreScopeCalculationConstructor 
		implements RestoreScopeCalculationConstructor<BaseDevice> {

	/**
	 * The check is by type alone, so subclasses of BaseDevice qualify, and the restore step
	 * parameters play no part.
	 */
	public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
		return storageComponent instanceof BaseDevice;
	}

	/**
	 * Returns the same fixed LOW priority for every component.
	 */
	public Priority getPriority() {
		return Priority.LOW;
	}

	/**
	 * Each call builds a new calculation; the restore step parameters are not passed on to it.
	 */
	public RestoreScopeCalculation constructRestoreScopeCalculation(BaseDevice baseDevice, RestoreStepParameters restoreStepParameters) {
		return new BaseDeviceRestoreScopeCalculation(baseDevice);
	}

	private static class BaseDeviceRestoreScopeCalculation extends PassThroughRestoreScopeCalculation {

		public BaseDeviceRestoreScopeCalculation(BaseDevice baseDevice) {
		}

		@Override
		protected RestoreScope recalculateScope(StorageComponent containedComponent,
		        RestoreScope containedComponentScope, SnapPoint snapPoint, 
		        List<StorageComponent> storageComponentTrail, 
		        Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations, 
		        RestoreStepParameters restoreStepParameters) {
			// Partitions and all other contained components take the same path, because both
			// branches hand identical arguments to the inherited recalculation.
			if (containedComponent instanceof Partition) {
				return super.recalculateScope(containedComponent, containedComponentScope, snapPoint, storageComponentTrail, restoreScopeCalculations, restoreStepParameters);
			}
			return super.recalculateScope(containedComponent, containedComponentScope, snapPoint, storageComponentTrail, restoreScopeCalculations, restoreStepParameters);
		}
	}
}
