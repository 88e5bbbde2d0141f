package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.StringUtils;
import com.soltevo.snapfile.logging.MsgKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The result of an SnapDrive execution.
 */
public class SnapDriveResult {
	private static final NALogger logger = NALogger.getLogger(SnapDriveResult.class);
	private static final Pattern ERROR_PATTERN = Pattern.compile("^(\\d\\d\\d\\d-\\d\\d\\d).*"); 
	private ShellResult shellResult;
		
	public SnapDriveResult(ShellResult shellResult) {
		this.shellResult = shellResult;

		if (!shellResult.getStdErr().isEmpty() || shellResult.isNonZeroExitCode()) {
			// Get all error codes.
			List<SnapDriveUnixErrorCode> errorCodes = new ArrayList<SnapDriveUnixErrorCode>();
			for (String errorLine : shellResult.getStdErr()) {
				Matcher matcher = ERROR_PATTERN.matcher(errorLine);
				if (matcher.matches()) {
					String errorCodeString = matcher.group(1);
					errorCodes.add(SnapDriveUnixErrorCode.fromString(errorCodeString, errorLine));
				}
			}
						
			if (errorCodes.isEmpty()) {
				String error = logger.debug(MsgKey.SNAPDRIVE_UNABLE_TO_PARSE_CLI_ERROR, shellResult.allOutAsString());
				throw new SnapDriveUnixExecutionException(error, this);
			}
			
			SnapDriveUnixErrorCode.Level errorLevel = SnapDriveUnixErrorCode.getHighestLevel(errorCodes);
			String commandString = shellResult.getCommandExecuted().getUserFacingCommand();

			boolean isErrorCondition = shellResult.isNonZeroExitCode();
			switch(errorLevel) {
			case INFO:
				logger.debug(MsgKey.SNAPDRIVE_COMMAND_INFO, commandString, shellResult.stdErrAsString());
				break;
			case WARNING:
				logger.warn(MsgKey.SNAPDRIVE_COMMAND_WARNING, commandString, shellResult.stdErrAsString());
				break;
			case ERROR:
				isErrorCondition = true;
				break;
			}
			
			if (isErrorCondition) {
				throw new SnapDriveUnixExecutionException(
						MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_COMMAND_ERROR, commandString, shellResult.allOutAsString()), 
						errorCodes, this);
			}			
		}
	}
	
	
	/**
	 * Was snapshot listed in the command result?
	 * @param snapshotName 
	 * @return True if snapshot was listed.
	 */
	public boolean isSnapshotListed(String snapshotName) {
		if (!shellResult.getStdErr().isEmpty()) {
			return false;
		}
		
		for (String line : shellResult.getStdOut()) {
			String[] match = null;
			if ((match = StringUtils.findRegExMatches("(.+?):(.+?):(.+?)\\s+(.+?)\\s+(.+?)", line)) != null) {
				String foundSnapshotName = match[2];
				if (foundSnapshotName.equals(snapshotName)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Was the mount point in the command output?
	 * @param mountpoint 
	 * @return True if mount point was found in output.
	 */
	public boolean isValidConnect(File mountpoint) {
		if (!shellResult.getStdErr().isEmpty()) {
			return false;
		}
		
		String hostVolState = null;
		String foundMountpoint = null;
		
		for (String line : shellResult.getStdOut()) {
			String[] match = null;
			if ((match = StringUtils.findRegExMatches("dg:\\s+(.+)", line)) != null) {
				// Disk group - ignore.
			} else if ((match = StringUtils.findRegExMatches("hostvol:\\s+(.+?)\\s+state:\\s+(.+)", line)) != null) {
				hostVolState = match[1];
			} else if ((match = StringUtils.findRegExMatches("fs:\\s+(.+?)\\s+mount point:\\s+(.+)", line)) != null) {
				foundMountpoint = match[1];
			}
		}
		
		if (hostVolState != null && foundMountpoint != null && foundMountpoint.equals(mountpoint.getAbsolutePath())) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * @return The underlying shell result.
	 */
	public ShellResult getRawShellResult() {
		return shellResult;
	}
}
