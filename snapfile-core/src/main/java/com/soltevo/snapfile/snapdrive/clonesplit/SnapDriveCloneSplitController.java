package com.soltevo.snapfile.snapdrive.clonesplit;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapdrive.clonesplit.v_1.SDCloneSplitV10;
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
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Platform-specific clone split operations on sets of operables; the Windows subclass rejects
 * every one of them.
 */
public abstract class SnapDriveCloneSplitController {

	/**
	 * Protected so platform subclasses can call the clone split service directly.
	 */
	@LazilyAutowired
	protected SDCloneSplitV10 cloneSplitClient;

	@Autowired
	private SnapDriveLegacyInterface snapDriveLegacyInterface;

	/**
	 * Platform subclasses cast this to their own legacy type, so the injected bean must match the
	 * subclass that was built.
	 */
	SnapDriveLegacyInterface getSnapDriveLegacyInterface() {
		return snapDriveLegacyInterface;
	}

	/**
	 * Estimates a clone split of the given operables
	 * 
	 * @return Estimate
	 */
	public abstract CloneSplitEstimateOutput cloneSplitEstimate(Set<? extends SnapDriveOperable> snapDriveOperables);

	/**
	 * Starts a clone split of the given operables
	 * 
	 * @return Start
	 */
	public abstract CloneSplitStartOutput cloneSplitStart(Set<? extends SnapDriveOperable> snapDriveOperables);

	/**
	 * Gets the progress of a Split task with the given operation ID
	 * 
	 * @param opId
	 *            ID of target operation
	 * @return Status of target operation
	 */
	public abstract CloneSplitStatusOutput cloneSplitStatus(String opId);

	/**
	 * After the operation is completed, get its final result
	 * 
	 * @param opId
	 *            ID of target operation
	 * @return Final result of target operation
	 */
	public abstract CloneSplitFinalOutput cloneSplitFinal(String opId);

	/**
	 * Stops a running clone split
	 * 
	 * @return Stop output
	 */
	public abstract CloneSplitStopOutput cloneSplitStop(String cloneSplitTaskId);

	/**
	 * Destroy file systems after split
	 * 
	 * @param hostMountedFileSystems
	 */
	public abstract void cloneSplitDestroyFileSystems(Set<HostMountedFileSystem> hostMountedFileSystems);

	/**
	 * Destroy base devices after split
	 * 
	 * @param baseDevices
	 */
	public abstract void cloneSplitDestroyBaseDevices(Set<BaseDevice> baseDevices);

	/**
	 * Destroy host volume groups after split
	 * 
	 * @param hostVolumeGroups
	 */
	public abstract void cloneSplitDestroyHostVolumeGroups(Set<HostVolumeGroup> hostVolumeGroups);

	/**
	 * Determines the clone type of the given operables; on Windows this throws like every other
	 * operation here.
	 */
	public abstract CloneType findCloneType(Set<? extends SnapDriveOperable> snapDriveOperables);

	/**
	 * Lets subclass constructors supply the legacy interface without autowiring.
	 */
	protected void setSnapDriveLegacyInterface(SnapDriveLegacyInterface snapDriveLegacyInterface) {
		this.snapDriveLegacyInterface = snapDriveLegacyInterface;
	}

}
