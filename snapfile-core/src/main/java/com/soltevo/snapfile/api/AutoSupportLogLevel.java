package com.soltevo.snapfile.api;

/**
 * Severity of an AutoSupport (EMS) message logged to a storage system, with the numeric code the storage system uses.
 */
public enum AutoSupportLogLevel {
	/**
	 * Codes run from 0, the most severe, to 7. Each constant's ordinal equals its code.
	 */
	EMERGENCY(0),
	ALERT(1),
	CRITICAL(2),
	ERROR(3),
	WARNING(4),
	NOTICE(5),
	INFORMATIONAL(6),
	DEBUG(7);

	private final long numericCode;

	AutoSupportLogLevel(long numericCode) {
		this.numericCode = numericCode;
	}

	public long getNumericCode() {
		return numericCode;
	}
}
