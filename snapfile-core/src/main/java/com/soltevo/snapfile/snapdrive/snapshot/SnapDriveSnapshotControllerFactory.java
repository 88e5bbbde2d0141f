/*
 * Picks the snapshot controller for the host platform: the base controller on Unix, the Windows
 * subclass on any other system.
 */
package com.soltevo.snapfile.snapdrive.snapshot;

import com.soltevo.common.platform.OperatingSystem;

class SnapDriveSnapshotControllerFactory
{
  private SnapDriveSnapshotControllerFactory() {}

  static SnapDriveSnapshotController createInstance(final OperatingSystem os)
  {
    return os.isUnix() ?
      new SnapDriveSnapshotController() :
      new WindowsSnapDriveSnapshotController();
  }

}
