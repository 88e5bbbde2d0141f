package com.soltevo.snapfile.snapdrive.admin;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.Version;
import com.soltevo.snapdrive.admin.v_1.ArrayOfWebServiceInfo;
import com.soltevo.snapdrive.admin.v_1.SDAdmin;
import com.soltevo.snapdrive.admin.v_1.SDAdminV10;
import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapdrive.common.v_1.VersionInfo;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;

import javax.xml.ws.Holder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.Assert;

/**
 * Abstract class defining operable Admin interface methods that are dependent on platform
 */
public abstract class SnapDriveAdminController {
	/**
	 * Logger for the messages this class writes directly.
	 */
	private static final NALogger logger = NALogger.getLogger();

	/**
	 * Protected so platform subclasses can call SDAPI directly; Unix uses it to send AutoSupport
	 * on newer SnapDrive versions.
	 */
	@LazilyAutowired
	protected SDAdminV10 adminClientV10;

	@LazilyAutowired
	private SDAdmin adminClient;

	@Autowired
	private SnapDriveLegacyInterface snapDriveLegacyInterface;

	@Autowired
	@Qualifier("applicationConfigBundle")
	private ConfigBundle configBundle;

	@Autowired
	private OperatingSystem operatingSystem;

	/**
	 * Platform subclasses cast this to their own legacy type, so the injected bean must match the
	 * subclass that was built.
	 */
	SnapDriveLegacyInterface getSnapDriveLegacyInterface() {
		return snapDriveLegacyInterface;
	}

	/**
	 * Tells host SnapDrive to send an AutoSupport to the specified storage system
	 * 
	 * @param autosupportMessage
	 *            data to send
	 * @param snapDriveOperable
	 *            target storage system for message
	 * @return name of storage system sent to
	 */
	public abstract String logAutoSupport(AutosupportMessage autosupportMessage, SnapDriveOperable snapDriveOperable);

	/*
	 * PLATFORM-INDIFFERENT OPERATIONS:
	 */

	/**
	 * Verifies the environment to ensure smooth functioning
	 */
	public void validateEnvironment() {
		validateSnapDriveVersion();
	}

	/**
	 * Checks SDAPI connectivity by fetching the web services info and logging the SnapDrive build name.
	 */
	@SuppressWarnings("unused")
	private void validateSDAPIConnectivity() {
		Holder<VersionInfo> snapDriveVersion = new Holder<VersionInfo>();
		Holder<ArrayOfWebServiceInfo> webServicesInfo = new Holder<ArrayOfWebServiceInfo>();
		adminClient.sdAdminGetWebServicesInfo(snapDriveVersion, webServicesInfo);
		VersionInfo versionInfo = snapDriveVersion.value;
		logger.internal(versionInfo.getBuildName());

	}

	/**
	 * Verifies the host SnapDrive is sufficiently recent
	 */
	private void validateSnapDriveVersion() {
		// The minimum is looked up per platform under a key of the form "snapdrive.<basic
		// platform>.version.min".
		Version snapDriveVersion = snapDriveLegacyInterface.getVersion();
		String minVersionString = configBundle.getProperty(String.format("snapdrive.%s.version.min",
				operatingSystem.getBasicPlatform()));
		// A missing key fails here with IllegalArgumentException rather than later inside Version
		// parsing.
		Assert.notNull(minVersionString);
		Version minVersion = new Version(minVersionString);
		// A version below the minimum is only logged as a warning; validation never throws for it.
		if (snapDriveVersion.isLessThan(minVersion)) {
			logger.warn(MsgKey.SNAPDRIVE_VERSION_BELOW_MINIMUM, snapDriveVersion, minVersion);
		} else {
			logger.debug(MsgKey.SNAPDRIVE_VERSION_ABOVE_MINIMUM, snapDriveVersion, minVersion);
		}
	}

	/**
	 * Query Host SnapDrive for installed product info. This method is a stub.
	 */
	public void listProductInfo() {}

	/**
	 * Lets the constructors supply the legacy interface without autowiring.
	 */
	protected void setSnapDriveLegacyInterface(SnapDriveLegacyInterface snapDriveLegacyInterface) {
		this.snapDriveLegacyInterface = snapDriveLegacyInterface;
	}

}
