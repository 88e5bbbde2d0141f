/*
 * Registers three Spring components that reuse PassThroughRestoreScopeCalculationConstructor for
 * ASM disk groups, ASM disks and ASMLib devices. Each one only supplies canConstruct, an
 * instanceof test on its own model type.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;

import org.springframework.stereotype.Component;

class ASMPassThroughRestoreScopeCalculationConstructors {

	@Component
	static class ASMDiskGroupRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<ASMDiskGroup> {

		@Override
		public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
			return storageComponent instanceof ASMDiskGroup;
		}
	}

	@Component
	static class ASMDiskRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<ASMDisk> {

		@Override
		public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
			return storageComponent instanceof ASMDisk;
		}
	}

	@Component
	static class ASMLibDeviceRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<ASMLibDevice> {

		@Override
		public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
			return storageComponent instanceof ASMLibDevice;
		}
	}
}
