/*
 * Supplies restore scope calculations for host-mounted file system files. Any
 * HostMountedFileSystemFile is accepted at low priority, and each gets a fresh calculation that
 * adopts the scope reported for its contained component, which updateScope then stores and
 * compares with the previous value.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * A constructor for {@link RestoreScopeCalculation}s that handle 
 * {@link HostMountedFileSystemFile}s.
 * 
 */
@Component
class HostMountedFileSystemFileRestoreScopeCalculationConstructor 
		implements RestoreScopeCalculationConstructor<HostMountedFileSystemFile> {

	/**
	 * The check is by type only; the restore step parameters are ignored.
	 */
	public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
		return storageComponent instanceof HostMountedFileSystemFile;
	}

	public Priority getPriority() {
		return Priority.LOW;
	}

	/**
	 * The file is not kept, because the calculation needs only the contained scope it is given.
	 */
	public RestoreScopeCalculation constructRestoreScopeCalculation(HostMountedFileSystemFile file, RestoreStepParameters restoreStepParameters) {
		return new HostMountedFileSystemFileRestoreScopeCalculation();
	}

	/**
	 * Takes on the restore scope of the contained component as is.
	 *  
	 */
	private static class HostMountedFileSystemFileRestoreScopeCalculation extends AbstractRestoreScopeCalculation {

		@Override
		protected RestoreScope recalculateScope(StorageComponent containedComponent,
		        RestoreScope containedComponentScope, SnapPoint snapPoint,
		        List<StorageComponent> storageComponentTrail,
		        Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
		        RestoreStepParameters restoreStepParameters) {
				// updateScope compares by reference (!=), so passing FULL after FULL reports no
				// change.
				return containedComponentScope;
		}
	}
}
