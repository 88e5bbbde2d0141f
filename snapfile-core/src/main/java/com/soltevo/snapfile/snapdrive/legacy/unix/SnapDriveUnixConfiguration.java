package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.snapdrive.legacy.SnapDriveLegacyInterface;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class that retrieves and knows about SnapDrive for UNIX configuration.
 */
public class SnapDriveUnixConfiguration {
	private static final NALogger logger = NALogger.getLogger();
	
	@Autowired
	private SnapDriveLegacyInterface snapDriveLegacyInterface;
	private Map<String, String> configurationKeyValuePairs;
	
	
	SnapDriveUnixConfiguration() {
	}
	
	
	SnapDriveUnixConfiguration(Map<String, String> configurationKeyValuePairs) {
		this.configurationKeyValuePairs = configurationKeyValuePairs;
	}
	
	
	public void init() {
		configurationKeyValuePairs = ((SnapDriveUnixCli) snapDriveLegacyInterface).showConfig();
	}
	
	
	String getValueAsString(String key) {
		String value = configurationKeyValuePairs.get(key);
		if (value == null) {
			String msg = logger.error(MsgKey.SNAPDRIVE_CONFIG_PARAMETER_UNKNOWN, key);
			throw new SnapDriveUnixExecutionException(msg);			
		}
		
		return configurationKeyValuePairs.get(key);
	}
	
	
	Boolean getValueAsBoolean(String key) {
		String value = configurationKeyValuePairs.get(key);
		if (value == null) {
			String msg = logger.error(MsgKey.SNAPDRIVE_CONFIG_PARAMETER_UNKNOWN, key);
			throw new SnapDriveUnixExecutionException(msg);			
		}
		
		return value.equals("on");
	}
	
	
	Integer getValueAsInteger(String key) {
		String value = configurationKeyValuePairs.get(key);
		if (value == null) {
			String msg = logger.error(MsgKey.SNAPDRIVE_CONFIG_PARAMETER_UNKNOWN, key);
			throw new SnapDriveUnixExecutionException(msg);			
		}
		
		return Integer.valueOf(value);
	}

	
	public boolean isRBACEnabled() {
		boolean result = getValueAsString("rbac-method").equals("dfm");
		if (result) {
			logger.internal("RBAC is enabled for snapdrive");
		} else {
			logger.internal("RBAC is not enabled for snapdrive");
		}
		return result;
	}
	
	
	public boolean isHTTPSToFilerEnabled() {
		return getValueAsBoolean("use-https-to-filer");
	}
	
	
	public int getFilerHTTPPort() {
		return getValueAsInteger("contact-http-port");
	}
	
	
	public int getFilerHTTPSPort() {
		return getValueAsInteger("contact-ssl-port");
	}
	
	
	public boolean isHTTPSToDaemonEnabled() {
		return getValueAsBoolean("use-https-to-sdu-daemon");
	}
	
	
	public int getDaemonHTTPPort() {
		return getValueAsInteger("contact-http-port-sdu-daemon");
	}
	
	
	public int getDaemonHTTPSPort() {
		return getValueAsInteger("contact-https-port-sdu-daemon");
	}
		
	
	public void setSnapDriveLegacyInterface(SnapDriveLegacyInterface snapDriveLegacyInterface) {
		this.snapDriveLegacyInterface = snapDriveLegacyInterface;
	}	
}
