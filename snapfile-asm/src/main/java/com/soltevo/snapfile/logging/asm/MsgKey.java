package com.soltevo.snapfile.logging.asm;

import com.soltevo.common.logging.Bundle;
import com.soltevo.common.logging.MessageKey;

/**
 * Defines log message keys for Oracle ASM messages.
 */
@Bundle("snapfile-asm")
public enum MsgKey implements MessageKey {
    /**
     * Each constant maps to a property name in the "snapfile-asm" bundle. parseKey matches these
     * names exactly, so renaming one breaks parsing of keys already written to logs.
     */
    STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_DISK(
            "storageComponentType.com.soltevo.snapfile.model.ASMDisk"),
    STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_FILE_SYSTEM_FILE(
            "storageComponentType.com.soltevo.snapfile.model.ASMFileSystemFile"),
    RESTORE_ASM_REBALANCE_WARNING("restore.asm.rebalanceWarning"),
    CONNECT_ASM_LIB_DEVICE_NOT_DISCOVERABLE("connect.asmLibDeviceNotDiscoverable"),
    RESTORE_ASM_VOTINGDISKPRESENT("restore.asm.votingdiskpresent"),
    STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_DISK_GROUP(
            "storageComponentType.com.soltevo.snapfile.model.ASMDiskGroup"),
    RESTORE_ASM_EXTENT_MAPS_UNEQUAL("restore.asm.extentMaps.unequal"),
    RESTORE_ASM_POWER_LIMIT_WARNING("restore.asm.powerLimitWarning"),
    CONNECT_ASM_WAITING_FOR_FILE_DESCRIPTORS_TO_BE_CLOSED("connect.asm.waitingForFileDescriptorsToBeClosed"),
    RESTORE_ASM_ADVMVOLPRESENT("restore.asm.advmvolpresent"),
    RESTORE_ASM_PFSR_FAILED("restore.asm.pfsrFailed"),
    TEST_MESSAGE("test.message"),
    STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_FILE_SYSTEM(
            "storageComponentType.com.soltevo.snapfile.model.ASMFileSystem"),
    RESTORE_ASM_EXTENT_MAPS_EQUAL("restore.asm.extentMaps.equal"),
    STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_LIB_DEVICE(
            "storageComponentType.com.soltevo.snapfile.model.ASMLibDevice"),
    CONNECT_ASM_DISKS_NOT_DISCOVERED("connect.asmDisksNotDiscovered"),;

    private final String key;

    private MsgKey(final String key) {
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertyName() {
        return this.key;
    }

    /**
     * Parses the given property name into a MsgKey enumeration. This method is useful for converting a string message
     * key from a log entry back into an enumeration. An IllegalArgumentException will be thrown if a
     * {@link MsgKey} is not found for the given key.
     * 
     * @param key Property name of message to locate a {@link MsgKey} for
     * @return MsgKey with the matching property name
     */
    public static MsgKey parseKey(final String key) {
        // Linear, case-sensitive scan in declaration order. A null or unknown key matches nothing
        // and ends in IllegalArgumentException.
        for (final MsgKey testKey : MsgKey.values()) {
            if (testKey.key.equals(key)) {
                return testKey;
            }
        }
        throw new IllegalArgumentException("No enum found in " + MsgKey.class.getName() + " for key " + key);
    }
}
