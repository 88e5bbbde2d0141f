/*
 * Looks up base devices in a set of them, either by the LUN they sit on or by their device file,
 * and collects the LUNs they use. Each lookup is a linear scan that returns the first match in
 * iteration order, or null when none matches.
 */
package com.soltevo.snapfile.model;

import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.snapdrive.SnapDriveOperableSet;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The generic type of a set of {@link BaseDevice}s.
 */
public class BaseDeviceSet extends SnapDriveOperableSet<BaseDevice>
{
	///////////////////////////////////////////////////////////////////////////
	//  Instance Methods                                                     //
	///////////////////////////////////////////////////////////////////////////

	public BaseDevice findByLUN(LUN lun)
	{
		for (BaseDevice baseDevice : this)
		{
			LUN baseDeviceLUN = baseDevice.getLUN();
			// Matches by the LUN's path on the storage system plus a host-name comparison through
			// Utils.hostEquals, rather than by LUN.equals.
			if (baseDeviceLUN.getAbsoluteFilerSidePath().equals(lun.getAbsoluteFilerSidePath()) &&
					Utils.hostEquals(baseDeviceLUN.getStorageSystem().getName(), lun.getStorageSystem().getName()))
			{
				return baseDevice;
			}
		}
		return null;
	}

	public BaseDevice findByDevice(File device)
	{
		for (BaseDevice baseDevice : this)
		{
			if (baseDevice.getFile().equals(device))
			{
				return baseDevice;
			}
		}
		return null;
	}

	public Set<LUN> getLUNs()
	{
		Set<LUN> luns = new HashSet<>();
		for (BaseDevice baseDevice : this)
		{
			// Devices sharing one LUN add it once, since the result is a HashSet keyed by LUN
			// equality.
			luns.add(baseDevice.getLUN());
		}
		return luns;
	}
}
