/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.dataset.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "WhatToDelete")
@XmlEnum
public enum WhatToDelete {
    DELETE_ALL,
    DELETE_ALL_LOCAL,
    DELETE_ALL_REMOTE
}
