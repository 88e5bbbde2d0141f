/*
 * Builds a HostMountedFileSystem for a mountpoint path by asking the SnapDriveDiscoveryController
 * to discover the storage behind it, then attaching the operating system's file security
 * descriptor. As a TerminalDiscoveryStep it depends on no other discoverable type, so each
 * identifier is constructed on its own. A null from the controller is turned into a
 * DiscoveryException instead of being left out of the result, so one path that is not snapshot
 * capable fails the whole discover call.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class HostMountedFileSystemDiscoveryStep extends TerminalDiscoveryStep<HostMountedFileSystem>
{
    private static final NALogger logger = NALogger.getLogger();
    
    @LazilyAutowired private SnapDriveDiscoveryController discoveryController;
    @Autowired private OperatingSystem operatingSystem;
    
    public Class<HostMountedFileSystem> getDiscoverableClass()
    {
        return HostMountedFileSystem.class;
    }
    
    public boolean exists(DefiniteIdentifier<HostMountedFileSystem> identifier, DiscoverySession discoverySession)
    {
        // Only checks that the path is present on disk; whether it is a snapshot-capable mount is
        // decided later in construct.
        return (new File(identifier.getString()).exists());
    }
    
    @Override
    protected HostMountedFileSystem construct(DefiniteIdentifier<HostMountedFileSystem> identifier,
                                              DiscoverySession discoverySession)
    {
        File mountpoint = new File(identifier.getString());
        // The identifier string is taken as the mountpoint path itself, with no lookup from file
        // to mountpoint here.
        HostMountedFileSystem hostMountedFileSystem = discoveryController.discoverStorage(mountpoint);
        if (hostMountedFileSystem == null)
        {
            // The value logger.debug returns for this key and the absolute path becomes the
            // exception text.
            throw new DiscoveryException(logger.debug(MsgKey.DISCOVERY_FILE_SYSTEM_NOT_SNAPSHOT_CAPABLE, mountpoint.getAbsolutePath()));
        }
        // The descriptor is read from the file the controller put on the model, which may differ
        // from the identifier path.
        hostMountedFileSystem.setFileSecurityDescriptor(operatingSystem.getFileSecurityDescriptor(hostMountedFileSystem.getFile()));
        return hostMountedFileSystem;
    }
}
