package com.soltevo.snapfile.connect.mapping;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.logging.asm.MsgKey;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generates the names/identifiers for the connected {@link ASMLibDevice}.
 */
@Component
@Scope("operation")
class ASMLibDeviceNameGenerator extends AbstractDateNameGenerator<ASMLibDevice> {

    @LazilyAutowired
    private LocalASMInstance localASMInstance;

    /**
     * Upper bound for the name without the "ORCL:" prefix. It is checked before asking ASM whether
     * the name is discoverable.
     */
    private static final int ASM_LIB_DEVICE_NAME_LIMIT = 24;

    /** {@inheritDoc} */
    public boolean canGenerateName(StorageComponent sourceComponent) {
        return sourceComponent instanceof ASMLibDevice;
    }

    /**
     * Generates an asmlib based disk name at the connection site, names must comply with ASM limitations,
     * so the name generated may be different from the source device's name. If the generated name is not usable at the target ASM instance,
     * this method falls back to systematically generated name based on current time.
     * 
     * {@inheritDoc}
     */
    @Override
    public String generateConnectedName(ConnectMappings mappings, ASMLibDevice sourceASMLibDevice, Snapshot snapshot) {
        // The name from the superclass is used only if it fits the limit and the local ASM
        // instance can discover it with the "ORCL:" prefix.
        String dateGeneratedName = super.generateConnectedName(mappings, sourceASMLibDevice, snapshot);
        if (dateGeneratedName.length() <= ASM_LIB_DEVICE_NAME_LIMIT && localASMInstance.isDiskPathDiscoverable("ORCL:" + dateGeneratedName)) {
            return "ORCL:" + dateGeneratedName;
        }

        // Fallback name built from the current time in milliseconds, so it differs from call to
        // call.
        String fallbackName = "ORCL:SM_DSK_" + System.currentTimeMillis();
        // If even the fallback is not discoverable, the connect fails with an
        // IllegalStateException that reports the ASM disk string.
        if (!localASMInstance.isDiskPathDiscoverable(fallbackName)) {
            throw new IllegalStateException(MessageBundle.localizeMessage(MsgKey.CONNECT_ASM_LIB_DEVICE_NOT_DISCOVERABLE, fallbackName, localASMInstance.getASMDiskString()));
        }

        return fallbackName;
    }

    /** {@inheritDoc} */
    @Override
    protected String getIdentifier(final ASMLibDevice sourceComponent) {
        // Base names come from the device's relative identifier.
        return sourceComponent.getRelativeIdentifier();
    }

}
