/*
 * Discovers disk partitions by mapping each partition device path to the full-disk BaseDevice
 * containing it and then building a Partition that holds that base device and its partition
 * number. map runs before construct in the OneToOneDiscoveryStep flow, so construct receives the
 * base device already discovered by the session. Paths that the device analyzer does not classify
 * as partitions are dropped in map and never constructed.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.DeviceType;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.Partition;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class PartitionDiscoveryStep extends OneToOneDiscoveryStep<Partition, BaseDevice>
{
    @Autowired private OperatingSystem operatingSystem;
    
    public Class<Partition> getDiscoverableClass()
    {
        return Partition.class;
    }
    
    public boolean exists(DefiniteIdentifier<Partition> identifier, DiscoverySession discoverySession)
    {
        // A fresh analyzer is created per call; the step keeps no analyzer state between calls.
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        File file = new File(identifier.getString());
        return (file.exists() && deviceAnalyzer.determineDeviceType(file) == DeviceType.PARTITION);
    }
    
    @Override
    protected Partition construct(DefiniteIdentifier<Partition> identifier,
                                  BaseDevice baseDevice,
                                  DiscoverySession discoverySession)
    {
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        String partitionPath = identifier.getString();
        // The number is parsed again from the path here rather than taken from map, since only the
        // identifier and base device are passed in.
        int partitionNumber = deviceAnalyzer.extractPartitionNumber(new File(partitionPath));
        // The same path is wrapped in a new File for the partition, for the number lookup and for
        // the security descriptor.
        return new Partition(new File(partitionPath), baseDevice, partitionNumber, operatingSystem.getFileSecurityDescriptor(new File(partitionPath)));
    }
    
    @Override
    protected Map<DefiniteIdentifier<Partition>, IndefiniteIdentifier<BaseDevice>> map(Set<DefiniteIdentifier<Partition>> identifiers,
                                                                                       DiscoverySession discoverySession)
    {
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        
        Map<DefiniteIdentifier<Partition>, IndefiniteIdentifier<BaseDevice>> partitionToBaseDeviceMap = new HashMap<DefiniteIdentifier<Partition>, IndefiniteIdentifier<BaseDevice>>();
        for (DefiniteIdentifier<Partition> identifier : identifiers)
        {
            String partitionPath = identifier.getString();
            File file = new File(partitionPath);
            // Unlike exists, this check does not test that the file is present, only how the
            // analyzer classifies the path.
            if (deviceAnalyzer.determineDeviceType(file) == DeviceType.PARTITION)
            {
                String baseDevicePath = deviceAnalyzer.extractFullDiskPathElement(file);
                // If the analyzer returns /dev/sdb as the full-disk path of /dev/sdb1, the
                // partition depends on exactly the BaseDevice /dev/sdb.
                partitionToBaseDeviceMap.put(identifier, new DefiniteIdentifier<BaseDevice>(baseDevicePath, BaseDevice.class));
            }
        }
        return partitionToBaseDeviceMap;
    }
}
