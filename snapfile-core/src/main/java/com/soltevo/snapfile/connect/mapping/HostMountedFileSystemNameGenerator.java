/*
 * Builds a mount-point path for connecting a host-mounted file system. The base directory comes
 * from the mappings if they name one. Otherwise it comes from a config property chosen by
 * operating system. Under that directory the file name is made from the source path, with
 * separators turned into '-' and colons dropped, plus a date suffix and the per-source counter.
 * The canonical path is returned, or the absolute path if canonicalisation fails.
 */
package com.soltevo.snapfile.connect.mapping;

import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.common.util.FileProperty;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("operation")
class HostMountedFileSystemNameGenerator extends AbstractDateNameGenerator<HostMountedFileSystem> {

  @Autowired
  @Qualifier("applicationConfigBundle")
  private ConfigBundle configBundle;

  @Autowired
  private OperatingSystem operatingSystem;

  /**
   * The relative default resolves against the process working directory when the mount point is
   * made absolute or canonical.
   */
  private static final ConfigProperty<File> CONNECT_AUTO_MOUNT_DIRECTORY_UNIX =
      FileProperty.fileProperty("connect.auto.mount.directory.unix", new File("auto_mounts"));

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("DMI")
  private static final ConfigProperty<File> CONNECT_AUTO_MOUNT_DIRECTORY_WINDOWS = FileProperty.fileProperty(
      "connect.auto.mount.directory.windows", new File("C:\\SnapManager_auto_mounts"));

  @Override
  public boolean canGenerateName(StorageComponent sourceComponent) {
    return sourceComponent instanceof HostMountedFileSystem;
  }

  @Override
  public String generateConnectedName(ConnectMappings mappings, HostMountedFileSystem sourceComponent,
      Snapshot snapshot) {

    String mountSuffix = "-" + getCurrentDateString();
    File autoMountDirectory = lookupAutoMountDirectory(mappings);

    // replace all separators in the source path with '-', e.g. '/mnt/foo'
    // becomes '-mnt-foo-<date>'
    String sourceName =
        StringUtils.chomp(sourceComponent.getFile().getAbsolutePath(), File.separator) + mountSuffix;
    // Worked case on Unix: "/mnt/foo/" loses its one trailing separator through chomp, becomes
    // "/mnt/foo-<date>", and this replace turns it into "-mnt-foo-<date>". On Windows, "C:\data"
    // becomes "C:-data-<date>", and the next step makes it "C-data-<date>".
    sourceName = sourceName.replace(File.separatorChar, '-');

    // on windows, paths with : are not allowed
    sourceName = StringUtils.remove(sourceName, ':');

    // The counter from the base class tells apart repeated connections of the same source, giving
    // names such as "-mnt-foo-<date>_0", then "_1".
    sourceName += "_"+getAndIncrementConnectionCount(sourceComponent);

    File mountPoint = new File(autoMountDirectory, sourceName);
    try {
      return mountPoint.getCanonicalPath();
    } catch (IOException e) {
      // getCanonicalPath can fail with an IOException, since it queries the file system. The
      // uncanonicalised absolute path is used instead.
      return mountPoint.getAbsolutePath();
    }
  }

  private File lookupAutoMountDirectory(final ConnectMappings mappings) {
    // A non-empty directory given in the mappings takes precedence over configuration. Null and ""
    // both fall through to the config lookup.
    if (!StringUtils.isEmpty(mappings.getAutoMountDirectory())) {
      return new File(mappings.getAutoMountDirectory());
    }
    return getAutoMountDirectory();
  }

  private File getAutoMountDirectory() {
    final ConfigProperty<File> autoMountProperty;

    if (operatingSystem.isWindows()) {
      autoMountProperty = CONNECT_AUTO_MOUNT_DIRECTORY_WINDOWS;
    } else {
      autoMountProperty = CONNECT_AUTO_MOUNT_DIRECTORY_UNIX;
    }

    // Reads the chosen property from the application config bundle.
    return autoMountProperty.lookup(configBundle);
  }
}
