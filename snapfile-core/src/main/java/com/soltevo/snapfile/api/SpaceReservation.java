/*
 * Enumerates the three space-reservation settings: YES, NO and INHERIT.
 */
package com.soltevo.snapfile.api;

public enum SpaceReservation {
	YES,
	NO,
	INHERIT
}
