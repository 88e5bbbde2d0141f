/*
 * Resolves a device path to a snapshot-capable base device. A path qualifies only if the operating
 * system's device analyzer classifies it as a base device. The object returned is not built here
 * but taken from the full base-device set that the lazily wired discovery controller reports for
 * the session.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.platform.DeviceAnalyzer;
import com.soltevo.common.platform.DeviceType;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class BaseDeviceDiscoveryStep extends TerminalDiscoveryStep<BaseDevice> {
    
    private static final NALogger logger = NALogger.getLogger();

    @LazilyAutowired
    private SnapDriveDiscoveryController discoveryController;
    @Autowired
    private OperatingSystem operatingSystem;

    /**
     * Returns {@link BaseDevice}.
     * 
     * @return BaseDevice
     */
    @Override
    public Class<BaseDevice> getDiscoverableClass() {
        return BaseDevice.class;
    }
    
    /**
     * Checks that the file exists before classifying it, so a missing path yields false without
     * consulting the analyzer. The controller is not asked, so an existing base device absent from
     * its set still counts as existing here.
     */
    @Override
    public boolean exists(DefiniteIdentifier<BaseDevice> identifier, DiscoverySession discoverySession) {
        File deviceFile = new File(identifier.getString());
        
        return deviceFile.exists() && isBaseDevice(deviceFile);
    }

    @Override
    protected BaseDevice construct(DefiniteIdentifier<BaseDevice> identifier, DiscoverySession discoverySession) {
        File deviceFile = new File(identifier.getString());
        
        // A path the analyzer classifies as any other device type gives null rather than an
        // exception.
        if (!isBaseDevice(deviceFile)) {
            return null;
        }
        
        // Asks the controller for every base device, passing the session along, then picks the one
        // whose device file matches this path.
        BaseDeviceSet baseDevices = discoveryController.discoverAllBaseDevices(discoverySession);
        BaseDevice baseDevice = baseDevices.findByDevice(deviceFile);
        
        // A genuine base device missing from the controller's set is not snapshot capable, and
        // that is an error rather than a null result. The text returned by the debug log call
        // becomes the exception message.
        if (baseDevice == null) {
            throw new DiscoveryException(logger.debug(MsgKey.DISCOVERY_BASE_DEVICE_NOT_SNAPSHOT_CAPABLE, deviceFile.getAbsolutePath()));
        }
        
        return baseDevice;
    }
    
    /**
     * A new analyzer is created on each call from the wired operating system.
     */
    private boolean isBaseDevice(File deviceFile) {
        DeviceAnalyzer deviceAnalyzer = operatingSystem.createDeviceAnalyzer();
        
        return (deviceAnalyzer.determineDeviceType(deviceFile) == DeviceType.BASE_DEVICE);
    }
}
