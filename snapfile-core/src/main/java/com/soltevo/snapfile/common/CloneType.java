/*
 * The three kinds of clone that CloneTypeParser can report for a storage listing.
 */
package com.soltevo.snapfile.common;

public enum CloneType {
    FLEX_CLONE,
    LUN_CLONE,
    NOT_A_CLONE
}
