/*
 * Builds the disconnection step for a raw device, chained to the step that disconnects the device
 * beneath it. Running the step first checks whether the platform's device analyzer is a
 * ManagedRawDeviceMapper. If it is, the step removes the mapping of each raw device being
 * disconnected. It then hands the actual disconnection to the base chaining step. Steps of this
 * kind merge into one, so several raw devices can be handled by a single execution.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.ManagedRawDeviceMapper;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.platform.RawDeviceMapping;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.Device;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.io.File;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class RawDeviceDisconnectionStepConstructor implements
    ChainingDisconnectionStepConstructor<RawDevice, Device> {

  @Autowired
  private OperatingSystem operatingSystem;

  @Override
  public boolean canConstruct(final StorageComponent storageComponent) {
    return storageComponent instanceof RawDevice;
  }

  @Override
  public Priority getStepConstructorKeyPriority() {
    return Priority.LOW;
  }

  @Override
  public DisconnectionStep<RawDevice, ?> constructChainingStep(
      final RawDevice rawDevice,
      final Set<DisconnectionStep<Device, ?>> diskwardSteps,
      final DiscoverySession discoverySession) {

    // A raw device chains to one diskward device step, so the one member of the set is taken and
    // passed to the new step.
    final DisconnectionStep<Device, ?> diskwardStep =
        CollectionUtils.getSingleMember(diskwardSteps);

    return new RawDeviceDisconnectionStep(rawDevice, diskwardStep, discoverySession);
  }

  /**
   * A non-static inner class, so each step reaches the enclosing constructor's injected
   * operatingSystem when it executes.
   */
  private class RawDeviceDisconnectionStep extends
      AbstractChainingDisconnectionStep<RawDevice, Device, RawDeviceDisconnectionStep> {

    private RawDeviceDisconnectionStep(final RawDevice component,
        final DisconnectionStep<Device, ?> diskwardStep,
        final DiscoverySession discoverySession) {
      super(component, diskwardStep, discoverySession);
    }

    @Override
    public void doExecute(final Set<RawDevice> connectedRawDevices) {
      final Set<RawDevice> rawDevicesToDisconnect = getExistingStorageComponents(connectedRawDevices);
      // A fresh analyzer is created on every execution. On platforms whose analyzer is not a
      // managed mapper, no mappings are touched and only the base disconnection below runs.
      final DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
      if (deviceAnalyzer instanceof ManagedRawDeviceMapper) {
        final ManagedRawDeviceMapper managedRawDeviceMapper =
            (ManagedRawDeviceMapper) deviceAnalyzer;
        for (RawDevice rawDevice : rawDevicesToDisconnect) {
          final File rawDeviceFile = rawDevice.getFile();
          // Remove the managed raw device mapping of each device being disconnected
          final RawDeviceMapping rawDeviceMapping =
              deviceAnalyzer.lookupMappingByRawDevice(rawDeviceFile);
          // Each mapping is looked up through the analyzer and removed through the same object
          // cast to the mapper. All removals finish before the base class disconnects anything.
          managedRawDeviceMapper.removeMapping(rawDeviceMapping);
        }
      }
      // Disconnect the raw device
      super.doExecute(connectedRawDevices);
    }

    @Override
    protected Class<RawDevice> getStorageComponentClass() {
      return RawDevice.class;
    }

    @Override
    public boolean canMergeWith(final Step<RawDevice, ?> step) {
      // Any other raw device step is accepted, whatever raw devices it holds.
      return step instanceof RawDeviceDisconnectionStep;
    }

    @Override
    public void mergeWith(final RawDeviceDisconnectionStep other) {
      super.mergeWith(other);
      // After the base merge, the other step's raw devices join this step's components, so this
      // one step's doExecute covers all of them.
      getStorageComponents().addAll(other.getStorageComponents());
    }
  }

}
