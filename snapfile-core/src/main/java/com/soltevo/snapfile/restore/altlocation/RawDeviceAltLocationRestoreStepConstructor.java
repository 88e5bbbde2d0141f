/*
 * Spring prototype bean that builds terminal steps for raw devices in a full restore that have a
 * raw mapping in the restore specification. The check looks the device up, throws when the mapped
 * base location is missing on disk and answers true only on a match. Construction repeats the
 * lookup and returns a plain file copy from the alternate location onto the device, whatever the
 * mapping's use type.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStep;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructor;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructorKey;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class RawDeviceAltLocationRestoreStepConstructor implements TerminalRestoreStepConstructor<RawDevice> {

    private static final NALogger logger = NALogger.getLogger(RawDeviceAltLocationRestoreStepConstructor.class);
    @Autowired private OperatingSystemUtils operatingSystemUtils;

    public Priority getStepConstructorKeyPriority() {
        return Priority.HIGH;
    }

    public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey terminalRestoreStepConstructorKey) {
        final StorageComponent storageComponent = terminalRestoreStepConstructorKey.getStorageComponent();
        final RestoreStepParameters stepParameters = terminalRestoreStepConstructorKey.getRestoreStepParameters();
        final RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
        // Only full restores qualify; any other scope returns false before the specification is
        // read.
        if (restoreScope != RestoreScope.FULL) {
            return false;
        }

        if (storageComponent instanceof RawDevice && stepParameters.getRestoreSpecification() != null) {
            final RawDevice rawDevice = (RawDevice)storageComponent;
            final AltLocation altLocation = AltLocationUtils.findAltLocationForRawDevice(stepParameters.getRestoreSpecification(), rawDevice);
            // For a raw mapping the base and absolute location are the same path, so this checks
            // the exact mapped path itself.
            if (altLocation != null && !new File(altLocation.getBaseAlternateLocation()).exists()) {
                throw new IllegalArgumentException(logger.debug(MsgKey.RESTORE_RESTORE_SPEC_ALT_LOCATION_DOES_NOT_EXIST, altLocation.getBaseAlternateLocation()));
            }
            return altLocation != null;
        }
        return false;
    }

    public RestoreStep<RawDevice, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<RawDevice> terminalRestoreStepConstructorKey) {
        final RawDevice rawDevice = terminalRestoreStepConstructorKey.getStorageComponent();
        final RestoreStepParameters restoreParameters = terminalRestoreStepConstructorKey.getRestoreStepParameters();
        // The lookup must match here as it did in the check; a null location would fail on
        // getBaseAlternateLocation in the step's constructor.
        return new FileAltLocationCopyRestoreStep<RawDevice>(
                terminalRestoreStepConstructorKey,
                AltLocationUtils.findAltLocationForRawDevice(restoreParameters.getRestoreSpecification(), rawDevice),
                rawDevice,
                operatingSystemUtils
        );
    }
}
