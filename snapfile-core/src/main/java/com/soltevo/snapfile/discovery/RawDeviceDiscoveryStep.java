/*
 * Discovers raw devices by asking the device analyzer which disk each raw device node is bound to,
 * then wrapping the discovered device for that disk in a RawDevice. The dependency is left
 * indefinite as a Partition, BaseDevice or HostVolume, so the session decides which of those types
 * the bound disk path resolves to. Paths not classified as raw devices are dropped in map, and
 * construct runs only for those that remain, with their device already discovered.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.DeviceType;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.RawDeviceMapping;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.Device;
import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.RawDevice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class RawDeviceDiscoveryStep extends OneToOneDiscoveryStep<RawDevice, Device>
{
    @Autowired private OperatingSystem operatingSystem;
    
    public Class<RawDevice> getDiscoverableClass()
    {
        return RawDevice.class;
    }
    
    public boolean exists(DefiniteIdentifier<RawDevice> identifier, DiscoverySession discoverySession)
    {
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        File file = new File(identifier.getString());
        // Both existence and classification are required, so a regular file or block device at the
        // path does not count as a raw device.
        return (file.exists() && deviceAnalyzer.determineDeviceType(file) == DeviceType.RAW_DEVICE);
    }
    
    @Override
    protected Map<DefiniteIdentifier<RawDevice>, IndefiniteIdentifier<Device>> map(Set<DefiniteIdentifier<RawDevice>> identifiers,
                                                                                   DiscoverySession discoverySession)
    {
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        
        Map<DefiniteIdentifier<RawDevice>, IndefiniteIdentifier<Device>> rawDeviceToDeviceMapping = new HashMap<DefiniteIdentifier<RawDevice>, IndefiniteIdentifier<Device>>();
        
        for (DefiniteIdentifier<RawDevice> identifier : identifiers)
        {
            String path = identifier.getString();
            File file = new File(path);
            // The classification check guards the mapping lookup, which is only meaningful for raw
            // device nodes.
            if (deviceAnalyzer.determineDeviceType(file) == DeviceType.RAW_DEVICE)
            {
                // The mapping gives the disk behind the raw node; only its absolute path is used
                // to build the dependency identifier.
                RawDeviceMapping mapping = deviceAnalyzer.lookupMappingByRawDevice(file);
                // An IndefiniteIdentifier with three candidate classes lets the session match
                // whichever kind the bound disk path turns out to be, for example a partition path
                // yielding a Partition and a whole-disk path a BaseDevice.
                rawDeviceToDeviceMapping.put(identifier, new IndefiniteIdentifier<Device>(mapping.getDisk().getAbsolutePath(),
                                                                                       Partition.class,
                                                                                       BaseDevice.class,
                                                                                       HostVolume.class));
            }
        }
        return rawDeviceToDeviceMapping;
    }
    
    @Override
    protected RawDevice construct(DefiniteIdentifier<RawDevice> identifier,
                                  Device device,
                                  DiscoverySession discoverySession)
    {
        File file = new File(identifier.getString());
        // The security descriptor is read from the raw device node itself, not from the bound
        // disk.
        return new RawDevice(file, operatingSystem.getFileSecurityDescriptor(file), device);
    }
}
