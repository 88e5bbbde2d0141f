/*
 * Builds ZAPI runners that talk directly to a named storage system, taking the HTTP or HTTPS
 * choice and port from the SnapDrive Unix configuration and credentials from its storage system
 * password file.
 */
package com.soltevo.snapfile.snapdrive.admin;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.zapi.DirectZAPIExecutor;
import com.soltevo.common.zapi.InvalidTargetException;
import com.soltevo.common.zapi.ZAPIRunner;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveFilerPasswordFile;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveUnixConfiguration;

import org.springframework.stereotype.Component;

@Component
public class ZAPIRunnerFactory {

	@LazilyAutowired
	private SnapDriveFilerPasswordFile snapDriveFilerPasswordFile;

	@LazilyAutowired
	private SnapDriveUnixConfiguration snapDriveUnixConfiguration;

	/*
	 * @param filer name or address of the target storage system
	 */
	public ZAPIRunner createZAPIRunner(String filer) throws InvalidTargetException {
		// One flag picks both the port and the protocol passed to the executor, so they always
		// agree; credentials are looked up under the same string used as the host.
		boolean isHTTPS = snapDriveUnixConfiguration.isHTTPSToFilerEnabled();
		return new ZAPIRunner(new DirectZAPIExecutor(
				filer,
				isHTTPS ? snapDriveUnixConfiguration.getFilerHTTPSPort() : snapDriveUnixConfiguration.getFilerHTTPPort(),
				snapDriveFilerPasswordFile.getUsernameForStorageSystem(filer),
				snapDriveFilerPasswordFile.getPasswordForStorageSystem(filer),
				isHTTPS
				));
	}
}
