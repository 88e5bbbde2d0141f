package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.snapfile.snapdrive.SnapDriveExecutionException;

import java.util.ArrayList;
import java.util.List;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("Se")
class SnapDriveUnixExecutionException extends SnapDriveExecutionException {

	private transient List<SnapDriveUnixErrorCode> errorCodes = new ArrayList<SnapDriveUnixErrorCode>();
	private transient SnapDriveResult errorResult;

	
    public SnapDriveUnixExecutionException() {
        super();
    }

    public SnapDriveUnixExecutionException(String message) {
        super(message);
    }

    public SnapDriveUnixExecutionException(Throwable cause) {
        super(cause);
    }

    public SnapDriveUnixExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
    
    
    public SnapDriveUnixExecutionException(String message, SnapDriveResult errorResult) {
    	super(message);
    	this.errorResult = errorResult;
    }
    
    
    public SnapDriveUnixExecutionException(
    		String message, 
    		SnapDriveUnixErrorCode errorCode, 
    		SnapDriveResult errorResult) {
    	super(message);
    	this.errorCodes.add(errorCode);
    	this.errorResult = errorResult;
    }
    
    
    public SnapDriveUnixExecutionException(
    		String message, 
    		List<SnapDriveUnixErrorCode> errorCodes, 
    		SnapDriveResult errorResult) {
    	super(message);
    	this.errorCodes.addAll(errorCodes);
    	this.errorResult = errorResult;
    }
    
    
    public List<SnapDriveUnixErrorCode> getErrorCodes() {
		return errorCodes;
	}
    
    
    public SnapDriveResult getErrorResult() {
		return errorResult;
	}
    
    
    @Override
    public boolean isSnapshotNotFoundError() {
    	return errorCodes.contains(SnapDriveUnixErrorCode.SNAPSHOT_NOT_FOUND);
    }
}
