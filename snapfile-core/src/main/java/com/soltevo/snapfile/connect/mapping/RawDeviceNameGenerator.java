/*
 * Names raw device connections by asking the platform's managed raw device mapper to generate a
 * new device. It passes every destination already present in the mappings. It accepts a raw device
 * only when the analyzer is a ManagedRawDeviceMapper. Otherwise ConnectionNameMapper tries other
 * generators and throws NameGenerationException if none accepts.
 */
package com.soltevo.snapfile.connect.mapping;

import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.ManagedRawDeviceMapper;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.connect.mapping.Mapping;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("operation")
class RawDeviceNameGenerator implements NameGenerator<RawDevice> {

  @Autowired
  private OperatingSystem operatingSystem;

  private DeviceAnalyzer deviceAnalyzer;

  @Override
  public boolean canGenerateName(StorageComponent sourceComponent) {
    return sourceComponent instanceof RawDevice
        && getDeviceAnalyzer() instanceof ManagedRawDeviceMapper;
  }

  @Override
  public String generateConnectedName(ConnectMappings mappings, RawDevice sourceComponent,
      Snapshot snapshot) {
    // The destinations include user-defined ones and names generated earlier in the operation,
    // because ConnectionNameMapper appends each generated mapping to the same list.
    Collection<String> previouslyGeneratedDestinations = getPreviouslyGeneratedMappings(mappings);
    return ((ManagedRawDeviceMapper) getDeviceAnalyzer())
        .autoGenerateRawDeviceName(previouslyGeneratedDestinations).getAbsolutePath();
  }

  private Collection<String> getPreviouslyGeneratedMappings(ConnectMappings connectMappings) {
    // A set, so a destination named by several mappings is passed only once.
    Collection<String> previouslyGeneratedMappings = new HashSet<>();
    List<Mapping> mappings = connectMappings.getMapping();
    for (Mapping mapping : mappings) {
      previouslyGeneratedMappings.add(mapping.getDestination());
    }
    return previouslyGeneratedMappings;
  }

  private DeviceAnalyzer getDeviceAnalyzer() {
    // Created on first use and kept, so canGenerateName and generateConnectedName work on the same
    // analyzer, and the cast in generateConnectedName matches the check made in canGenerateName.
    if (deviceAnalyzer == null) {
      // created lazily on first use
      deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
    }
    return deviceAnalyzer;
  }

}
