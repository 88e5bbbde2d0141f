/*
 * Finds a LUN by name through the base devices that the discovery controller reports. A probe LUN
 * built from the identifier string is matched against that set, and the LUN held by the matching
 * base device is returned.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.BaseDeviceSet;
import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class HostConnectedLunDiscoveryStep extends TerminalDiscoveryStep<LUN> {

    @LazilyAutowired
    private SnapDriveDiscoveryController discoveryController;

    /**
     * Returns {@link LUN}.
     * 
     * @return LUN
     */
    @Override
    public Class<LUN> getDiscoverableClass() {
        return LUN.class;
    }

    @Override
    public boolean exists(DefiniteIdentifier<LUN> identifier, DiscoverySession discoverySession) {
        // Existence runs the full lookup, so it costs as much as construction and is false exactly
        // when construct gives null.
        return construct(identifier, discoverySession) != null;
    }

    @Override
    protected LUN construct(DefiniteIdentifier<LUN> identifier, DiscoverySession discoverySession) {
        // The probe carries only the identifier string and an unknown clone state; it serves
        // solely as the key passed to findByLUN.
        LUN exampleLun = new LUN(identifier.getString(), CloneState.UNKNOWN);

        BaseDeviceSet baseDevices = discoveryController.discoverAllBaseDevices(discoverySession);

        BaseDevice baseDevice = baseDevices.findByLUN(exampleLun);

        // No matching base device means no LUN, reported as null rather than as an exception.
        if (baseDevice == null) {
            return null;
        }
        // The LUN returned is the one held by the base device, not the probe.
        return baseDevice.getLUN();
    }
}
