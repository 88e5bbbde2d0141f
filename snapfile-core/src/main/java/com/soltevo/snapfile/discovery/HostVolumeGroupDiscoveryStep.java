/*
 * Looks up a host volume group by name through the SnapDriveDiscoveryController. It has no
 * dependencies on other discoverable types, so it extends TerminalDiscoveryStep and builds each
 * identifier separately. The same controller call is used to test existence and to construct, so a
 * group is queried twice when both are used.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.snapdrive.discovery.SnapDriveDiscoveryController;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class HostVolumeGroupDiscoveryStep extends TerminalDiscoveryStep<HostVolumeGroup>
{
    private static final NALogger logger = NALogger.getLogger();
    
    @LazilyAutowired private SnapDriveDiscoveryController discoveryController;
    
    public Class<HostVolumeGroup> getDiscoverableClass()
    {
        return HostVolumeGroup.class;
    }
    
    public boolean exists(DefiniteIdentifier<HostVolumeGroup> identifier, DiscoverySession discoverySession)
    {
        // Existence means the controller recognises the group, not merely that some name was
        // given.
        return (discoveryController.discoverHostVolumeGroup(identifier.getString()) != null);
    }

    @Override
    protected HostVolumeGroup construct(DefiniteIdentifier<HostVolumeGroup> identifier, DiscoverySession discoverySession)
    {
        HostVolumeGroup volumeGroup = discoveryController.discoverHostVolumeGroup(identifier.getString());
        // A null lookup is raised as a DiscoveryException rather than returned, so the terminal
        // base never sees null from this step.
        if (volumeGroup == null)
        {
            throw new DiscoveryException(logger.debug(MsgKey.DISCOVERY_VOLUME_GROUP_NOT_SNAPSHOT_CAPABLE, identifier.getString()));
        }
        return volumeGroup;
    }
}
