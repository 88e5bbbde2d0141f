/*
 * Checked exception whose message is localized volume-restore-required text and whose
 * client-visible error carries the restore plan it is given.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.ClientAccessibleErrorProvider;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.restore.RestoreError;
import com.soltevo.snapfile.api.restore.RestorePlan;
import com.soltevo.snapfile.logging.MsgKey;

public class VolumeRestoreRequirementFailedExeception extends Exception implements ClientAccessibleErrorProvider<RestoreError> {

	/**
	 * Created along with the exception and filled in by the constructor; every caller of the
	 * client-accessible error gets this same instance.
	 */
	private final RestoreError restoreError = new RestoreError() ;
	public VolumeRestoreRequirementFailedExeception(RestorePlan restorePlan)
	{
		super(MessageBundle.localizeMessage(MsgKey.RESTORE_VOLUME_RESTORE_REQUIRED));
		restoreError.setRestorePlan(restorePlan);
	}

	@Override
	public RestoreError getClientAccessibleError()
	{
		return restoreError;
	}
}
