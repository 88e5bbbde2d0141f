/*
 * Gives every clone-split operation for non-Unix hosts the same UnsupportedOperationException and
 * message. No method reads its arguments or touches the COM interface, so the exception is thrown
 * even for null or empty sets. Because the factory picks this class whenever the host is not Unix,
 * callers there cannot reach a working split.
 */
package com.soltevo.snapfile.snapdrive.clonesplit;

import com.soltevo.snapfile.common.CloneType;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.result.CloneSplitEstimateOutput;
import com.soltevo.snapfile.result.CloneSplitFinalOutput;
import com.soltevo.snapfile.result.CloneSplitStartOutput;
import com.soltevo.snapfile.result.CloneSplitStatusOutput;
import com.soltevo.snapfile.result.CloneSplitStopOutput;
import com.soltevo.snapfile.snapdrive.legacy.windows.SnapDriveWindowsCOM;

import java.util.Set;

class WindowsSnapDriveCloneSplitController extends SnapDriveCloneSplitController {

	/**
	 * Casts the shared legacy interface; none of the methods below call it, and the cast fails
	 * with ClassCastException if the injected interface is another type.
	 */
	SnapDriveWindowsCOM getSnapDriveWindowsCOM() {
		return (SnapDriveWindowsCOM) getSnapDriveLegacyInterface();
	}

	@Override
	public CloneSplitEstimateOutput cloneSplitEstimate(Set<? extends SnapDriveOperable> snapDriveOperable) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
	}

	@Override
	public CloneSplitStartOutput cloneSplitStart(Set<? extends SnapDriveOperable> snapDriveOperable) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
	}

	/**
	 * Status and final lookups throw before the ID is read, so no ID, valid or not, yields a
	 * result.
	 */
	@Override
	public CloneSplitStatusOutput cloneSplitStatus(String jobId) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
	}

	@Override
	public CloneSplitFinalOutput cloneSplitFinal(String jobId) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
	}

	@Override
	public CloneSplitStopOutput cloneSplitStop(String jobId) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
	}
	
	@Override
	public CloneType findCloneType(Set<? extends SnapDriveOperable> snapDriveOperablese) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
	}

	/**
	 * The destroy steps throw as well, so cleanup after a split is unavailable here just like the
	 * split itself.
	 */
	@Override
	public void cloneSplitDestroyFileSystems(Set<HostMountedFileSystem> hostMountedFileSystems) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
		
	}

	@Override
	public void cloneSplitDestroyBaseDevices(Set<BaseDevice> baseDevices) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
		
	}

	@Override
	public void cloneSplitDestroyHostVolumeGroups(Set<HostVolumeGroup> hostVolumeGroups) {
		throw new UnsupportedOperationException(
				"Clone Split Operation is not supported in Windows platform");
		
	}

}
