/*
 * Discovers plain files on host-mounted file systems by first mapping each file path to the
 * mountpoint that holds it and then building a HostMountedFileSystemFile around the already
 * discovered HostMountedFileSystem. The base OneToOneDiscoveryStep calls map, has the session
 * discover the mountpoint identifiers it returns, and then calls construct once per mapped file
 * with the matching file system. Paths that are devices, directories or missing are filtered out
 * in map, so they never reach construct and are missing from the result.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.DeviceType;
import com.soltevo.common.platform.MountpointMapper;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.IndefiniteIdentifier;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class HostMountedFileSystemFileDiscoveryStep
extends OneToOneDiscoveryStep<HostMountedFileSystemFile, HostMountedFileSystem>
{
    @Autowired private OperatingSystem operatingSystem;
    
    public Class<HostMountedFileSystemFile> getDiscoverableClass()
    {
        return HostMountedFileSystemFile.class;
    }
    
    public boolean exists(DefiniteIdentifier<HostMountedFileSystemFile> identifier, DiscoverySession discoverySession)
    {
        // Both checks are needed: a path can exist and still be a block or raw device, which this
        // step must not claim.
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        File file = new File(identifier.getString());
        return (file.exists() && deviceAnalyzer.determineDeviceType(file) == DeviceType.NON_DEVICE);
    }
    
    @Override
    protected Map<DefiniteIdentifier<HostMountedFileSystemFile>, IndefiniteIdentifier<HostMountedFileSystem>> map(Set<DefiniteIdentifier<HostMountedFileSystemFile>> identifiers,
                                                                                                                  DiscoverySession discoverySession)
    {
        MountpointMapper mountpointMapper = operatingSystem.createMountpointMapper();
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        
        Set<File> files = new HashSet<File>();
        Map<DefiniteIdentifier<HostMountedFileSystemFile>, IndefiniteIdentifier<HostMountedFileSystem>> identifierMap = new HashMap<DefiniteIdentifier<HostMountedFileSystemFile>, IndefiniteIdentifier<HostMountedFileSystem>>();
        
        for (DefiniteIdentifier<HostMountedFileSystemFile> identifier : identifiers)
        {
            File file = new File(identifier.getString());
            // Only existing regular non-device files go to the mountpoint mapper; for example a
            // directory such as /mnt/data, or a device node, is dropped here and gets no entry in
            // the result.
            if (deviceAnalyzer.determineDeviceType(file) == DeviceType.NON_DEVICE && file.exists() && !file.isDirectory())
            {
                files.add(file);
            }
        }
        
        // With nothing to map, the empty map is returned without creating a mapping call for an
        // empty set.
        if (files.isEmpty())
            return identifierMap;
        
        // One batched call resolves every kept file to its mountpoint, and the loop below reads
        // only this result.
        Map<File, File> fileToMountpointMap = mountpointMapper.map(files);
        Map<DefiniteIdentifier<HostMountedFileSystemFile>, IndefiniteIdentifier<HostMountedFileSystem>> fileIdentifierToMountpointIdentifierMap = new HashMap<DefiniteIdentifier<HostMountedFileSystemFile>, IndefiniteIdentifier<HostMountedFileSystem>>();
        
        for (Map.Entry<File, File> fileToMountpointEntry : fileToMountpointMap.entrySet())
        {
            // An entry whose mountpoint equals the file itself is skipped; for example
            // /mnt/data/a.txt mapped to /mnt/data is kept, while a file mapped to its own path is
            // left out.
            if (!fileToMountpointEntry.getKey().equals(fileToMountpointEntry.getValue()))
            {
                // The key is rebuilt from the absolute path instead of reusing the caller's
                // identifier, and the value is a DefiniteIdentifier so the session discovers
                // exactly that mountpoint.
                fileIdentifierToMountpointIdentifierMap.put(new DefiniteIdentifier<HostMountedFileSystemFile>(fileToMountpointEntry.getKey().getAbsolutePath(), HostMountedFileSystemFile.class),
                                                            new DefiniteIdentifier<HostMountedFileSystem>(fileToMountpointEntry.getValue().getAbsolutePath(), HostMountedFileSystem.class));
            }
        }
        return fileIdentifierToMountpointIdentifierMap;
    }
    
    @Override
    protected HostMountedFileSystemFile construct(DefiniteIdentifier<HostMountedFileSystemFile> identifier,
                                                  HostMountedFileSystem fileSystem,
                                                  DiscoverySession discoverySession)
    {
        File file = new File(identifier.getString());
        // The file system passed in is the one the base class found for this file's mountpoint
        // identifier.
        HostMountedFileSystemFile hostMountedFileSystemFile = new HostMountedFileSystemFile(file,
                                                                                            operatingSystem.getFileSecurityDescriptor(file),
                                                                                            fileSystem);
        return hostMountedFileSystemFile;
    }
}
