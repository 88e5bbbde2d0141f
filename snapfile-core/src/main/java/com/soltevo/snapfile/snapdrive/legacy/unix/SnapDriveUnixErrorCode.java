package com.soltevo.snapfile.snapdrive.legacy.unix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SnapDrive for UNIX error codes.
 */
class SnapDriveUnixErrorCode {
	/**
	 * Declared before the constants because each constructor registers itself here. Moving it
	 * below them would leave it null while the constants are built.
	 */
	private static final Map<String, SnapDriveUnixErrorCode> ERROR_CODES = new HashMap<String, SnapDriveUnixErrorCode>();
	
	public static enum Level {
		ERROR,
		WARNING,
		INFO		
	}
	
	static final SnapDriveUnixErrorCode INTERFACE_NO_NFS_ACCESS = new SnapDriveUnixErrorCode("0001-860", Level.INFO);
	static final SnapDriveUnixErrorCode WARNING_INCORRECT_MOUNTTAB_ENTRY = new SnapDriveUnixErrorCode("0001-584", Level.WARNING);
	static final SnapDriveUnixErrorCode WARNING_IGROUP_PORT_LIST_MISMATCH = new SnapDriveUnixErrorCode("0001-622", Level.WARNING);
	
	static final SnapDriveUnixErrorCode FILESPEC_DOES_NOT_EXIST_CANNOT_DELETE = new SnapDriveUnixErrorCode("0001-465", Level.ERROR);
	static final SnapDriveUnixErrorCode LUN_NOT_FOUND = new SnapDriveUnixErrorCode("0001-373", Level.ERROR);
	static final SnapDriveUnixErrorCode NO_NETAPP_DEVICES = new SnapDriveUnixErrorCode("0001-185", Level.ERROR);
	static final SnapDriveUnixErrorCode ROOT_FS_NOT_MANAGED_BY_SNAPDRIVE = new SnapDriveUnixErrorCode("0001-640", Level.ERROR);
	static final SnapDriveUnixErrorCode SNAPSHOT_NOT_FOUND = new SnapDriveUnixErrorCode("0001-616", Level.ERROR);
	static final SnapDriveUnixErrorCode FILESPECS_NOT_FOUND_IN_SNAPSHOT = new SnapDriveUnixErrorCode("0001-608", Level.ERROR);
	
	
	private Level messageLevel;
	private String code;
	
	
	SnapDriveUnixErrorCode(String code, Level messageLevel) {
		this.code = code;
		this.messageLevel = messageLevel;
		ERROR_CODES.put(code, this);
	}
	
	
	String getRawCode(){
		return code;
	}
	
	/**
	 * Returns the registered code. An unknown code is registered with a level taken from the words
	 * Error, Warning or Info in the line, checked in that order, defaulting to ERROR. A word only
	 * counts if it appears after the first character.
	 */
	static SnapDriveUnixErrorCode fromString(String errorCodeString, String errorLine) {
		SnapDriveUnixErrorCode errorCode = ERROR_CODES.get(errorCodeString);
		
		if (errorCode == null) {
			Level level;
			if (errorLine.indexOf("Error") > 0) {
				level = Level.ERROR;
			} else if (errorLine.indexOf("Warning") > 0) {
				level = Level.WARNING;
			} else if (errorLine.indexOf("Info") > 0) {
				level = Level.INFO;
			} else {
				// Ok, I give up.
				level = Level.ERROR;
			}
			errorCode = new SnapDriveUnixErrorCode(errorCodeString, level);
		}
		
		return errorCode;
	}
	
	
	/**
	 * Get highest level from list of error codes.
	 * @param errorCodes 
	 * @return Highest level.
	 */
	public static Level getHighestLevel(List<SnapDriveUnixErrorCode> errorCodes) {
		// Enum order runs ERROR, WARNING, INFO, so a smaller ordinal is more severe. An empty list
		// yields INFO.
		Level level = Level.INFO;
		
		for (SnapDriveUnixErrorCode errorCode : errorCodes) {
			if (errorCode.messageLevel.compareTo(level) < 0) {
				level = errorCode.messageLevel;
			}
		}
		
		return level;
	}
}
