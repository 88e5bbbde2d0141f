/*
 * Defines the fixed set of storage component types for ASM file-system files, ASM file systems,
 * ASM disk groups, ASM disks and ASMLib devices, each built from a log message key that the parent
 * type keeps.
 */
package com.soltevo.snapfile.api;

import com.soltevo.common.logging.MessageKey;
import com.soltevo.snapfile.logging.asm.MsgKey;

public class ASMStorageComponentType extends StorageComponentType
{
  public static final ASMStorageComponentType ASM_FILE = new ASMStorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_FILE_SYSTEM_FILE);
  public static final ASMStorageComponentType ASM_FILE_SYSTEM = new ASMStorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_FILE_SYSTEM);
  public static final ASMStorageComponentType ASM_DISKGROUP = new ASMStorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_DISK_GROUP);
  public static final ASMStorageComponentType ASM_DISK = new ASMStorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_DISK);
  public static final ASMStorageComponentType ASMLIB_DEVICE = new ASMStorageComponentType(MsgKey.STORAGE_COMPONENT_TYPE_COM_NETAPP_SNAPFILE_MODEL__A_S_M_LIB_DEVICE);

  /**
   * Protected, so further types can come only from subclasses or this package, not from arbitrary
   * callers.
   */
  protected ASMStorageComponentType(MessageKey messageKey)
  {
    super(messageKey);
  }
}
