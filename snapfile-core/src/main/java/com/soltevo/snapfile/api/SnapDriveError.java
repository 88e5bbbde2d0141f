/*
 * SnapFileError built from an error reported by SnapDrive, keeping the raw numeric code along with
 * its ESDAPIErrors constant when the code is known.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapfile.snapdrive.SnapDriveMessageException;

public class SnapDriveError extends SnapFileError {
	private static final long serialVersionUID = 0L;
	private static final NALogger logger = NALogger.getLogger(SnapDriveMessageException.class);
	
	private Integer id;
	private int errorCode;
	/**
	 * Null when the code is unknown to ESDAPIErrors or when the no-argument constructor was used.
	 */
	private ESDAPIErrors error; //derived from errorCode
	private String category;
	private String source;
	private String description;
	//value is ignored during (de)serialization
	private transient Object returnValue;

	public SnapDriveError() {
	}

	public SnapDriveError(Integer id, int errorCode, String category, String source, String description, Object returnValue) {
		super();
		this.id = id;
		this.errorCode = errorCode;
		
		ESDAPIErrors parsedError;
		// An unknown code is logged and kept in errorCode instead of failing the constructor, so
		// callers must handle a null getError.
		try {
			parsedError = ESDAPIErrors.parseCode(errorCode);
		} catch (IllegalArgumentException e) {
			//Unknown error code from SDAPI
			logger.internal("Unknown SDAPI error code %d", errorCode);
			parsedError = null;
		}
		this.error = parsedError;
		
		this.category = category;
		this.source = source;
		this.description = description;
		this.returnValue = returnValue;
	}

	public Integer getId() {
		return id;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public ESDAPIErrors getError() {
		return error;
	}

	public String getCategory() {
		return category;
	}

	public String getSource() {
		return source;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Being transient, this is null on an instance that was deserialized.
	 */
	public Object getReturnValue() {
		return returnValue;
	}
}
