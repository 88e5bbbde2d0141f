/*
 * Sends an AutoSupport event to the storage system behind an operable on Unix hosts, choosing the
 * transport by the installed SnapDrive version. The target name comes from the first storage
 * system found going diskward from the operable, replaced by its configured management path when
 * one exists. Versions at or above SnapDriveUnixCli.SDU_4_2 send through the SDAPI admin client;
 * older ones get an EMS AutoSupport log built from the same message fields and run as ZAPI
 * directly against the storage system.
 */
package com.soltevo.snapfile.snapdrive.admin;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.Utils;
import com.soltevo.common.util.Version;
import com.soltevo.common.zapi.InvalidTargetException;
import com.soltevo.common.zapi.ZAPIExecuteException;
import com.soltevo.common.zapi.ZAPIRunner;
import com.soltevo.filer.ems.EmsAutosupportLog;
import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageSystem;
import com.soltevo.snapfile.snapdrive.SnapDriveException;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveUnixCli;

class UnixSnapDriveAdminController extends SnapDriveAdminController {
	private static final NALogger logger = NALogger.getLogger();

	@LazilyAutowired
	private ZAPIRunnerFactory zapiRunnerFactory;

	UnixSnapDriveAdminController() {}

	/**
	 * These constructors set collaborators directly instead of relying on injection; the CLI is
	 * stored as the shared legacy interface, which logAutoSupport later casts back to
	 * SnapDriveUnixCli.
	 */
	UnixSnapDriveAdminController(ZAPIRunnerFactory zapiRunnerFactory, SnapDriveUnixCli snapDriveUnixCli) {
		this.zapiRunnerFactory = zapiRunnerFactory;
		setSnapDriveLegacyInterface(snapDriveUnixCli);
	}

	UnixSnapDriveAdminController(SnapDriveUnixCli snapDriveUnixCli) {
		setSnapDriveLegacyInterface(snapDriveUnixCli);
	}

	@Override
	public String logAutoSupport(AutosupportMessage autosupportMessage, SnapDriveOperable snapDriveOperable) {
		// The storage system found here is both the lookup key for a management path and the
		// fallback target; the next statement casts the legacy interface to SnapDriveUnixCli.
		StorageSystem storageSystem = ModelUtils.firstDiskwardStorageComponentOfType(StorageSystem.class,
				snapDriveOperable);
		// Prefer the management path configured for the storage system
		String storageSystemName = ((SnapDriveUnixCli) getSnapDriveLegacyInterface()).listStorageSystemManagementPaths()
				.getManagementPath(storageSystem.getName());
		// No management path configured - fall back to the storage system name
		if (storageSystemName == null) {
			storageSystemName = storageSystem.getName();
		}
		logger.debug(MsgKey.ADMIN_INITIATING_LOG_ASUP, storageSystemName, autosupportMessage.getEventSource(),
				autosupportMessage.getAppVersion(), autosupportMessage.getCategory(),
				autosupportMessage.getEventID(), autosupportMessage.getEventDesc(), autosupportMessage.getLogLevel(),
				autosupportMessage.isMessageGenerated());
		try {
			Version currentVersion = getSnapDriveLegacyInterface().getVersion();
			// The inner catch wraps every SDAPI failure with the SDAPI message key, so the two
			// outer catches only see exceptions from outside the SDAPI call, such as creating or
			// running the ZAPI runner.
			if (currentVersion.isGreaterThanOrEqualTo(SnapDriveUnixCli.SDU_4_2)) {
				try {
					adminClientV10.sdAdminSendAutosupport(autosupportMessage, storageSystemName, null);
					logger.debug(MsgKey.SNAPDRIVE_AUTOSUPPORT_SENT_USING_SDAPI, storageSystemName);
				} catch (Exception e) {
					throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_AUTOSUPPORT_SDAPI_FAILED,
							storageSystemName, e.getLocalizedMessage()), e);
				}
			} else {
				// The event ID is widened to long for the EMS request, and the local host name is
				// added as the computer name.
				ZAPIRunner zapiRunner = zapiRunnerFactory.createZAPIRunner(storageSystemName);
				// Put it on the filer
				zapiRunner.run(new EmsAutosupportLog().withAppVersion(autosupportMessage.getAppVersion())
						.withAutoSupport(autosupportMessage.isMessageGenerated())
						.withCategory(autosupportMessage.getCategory())
						.withEventDescription(autosupportMessage.getEventDesc())
						.withEventId((long) autosupportMessage.getEventID())
						.withEventSource(autosupportMessage.getEventSource())
						.withLogLevel(autosupportMessage.getLogLevel())
						.withComputerName(Utils.getLocalHostName())
						);
				logger.debug(MsgKey.SNAPDRIVE_AUTOSUPPORT_SENT_USING_ZAPI, storageSystemName);
			}
		} catch (ZAPIExecuteException e) {
			throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_AUTOSUPPORT_ZAPI_FAILED,
					storageSystemName, e.getLocalizedMessage()), e);
		} catch (InvalidTargetException e) {
			throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_AUTOSUPPORT_ZAPI_FAILED,
					storageSystemName, e.getLocalizedMessage()), e);
		}

		// The returned name is the one actually targeted, so it is the management path when one
		// was configured.
		return storageSystemName;
	}

}
