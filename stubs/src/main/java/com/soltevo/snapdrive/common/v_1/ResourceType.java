/*
 * Replacement of the maker's SnapDrive client API, written from the project's callers.
 */
package com.soltevo.snapdrive.common.v_1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ResourceType")
@XmlEnum
public enum ResourceType {
    SD_FILE,
    SD_FILE_SYSTEM,
    SD_HOST_VOLUME,
    SD_DISK_GROUP,
    SD_BASE_DEVICE,
    SD_STORAGE_LUN_PATH
}
