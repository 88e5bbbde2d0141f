/*
 * Spring prototype bean that decides whether a file in a full restore has an alternate location in
 * the restore specification, and builds the terminal step for it. The check looks the location up,
 * throws when the base location is missing on disk and answers true only on a match. Construction
 * repeats the lookup and picks a step by use type: SOURCE gives a plain file copy from the
 * alternate location onto the file, and any other use gives the connect-and-copy step with each
 * file's destination replaced by its alternate location.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.api.restore.mapping.AlternateLocationUseType;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.connect.ConnectionStepGraphFactory;
import com.soltevo.snapfile.connect.DisconnectionStepGraphFactory;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.HostMountedFileSystemFileRestoreStepConstructor;
import com.soltevo.snapfile.restore.RestoreStep;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructor;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructorKey;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
class HostMountedFileSystemFileAltLocationRestoreStepConstructor implements TerminalRestoreStepConstructor<HostMountedFileSystemFile> {

    private static final NALogger logger = NALogger.getLogger(HostMountedFileSystemFileAltLocationRestoreStepConstructor.class);

    @Autowired private OperatingSystemUtils operatingSystemUtils;
    @Autowired private ConnectionStepGraphFactory connectionStepGraphFactory;
    @Autowired private DisconnectionStepGraphFactory disconnectionStepGraphFactory;
    @Autowired private GraphLogger graphLogger;

    public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey) {
        StorageComponent storageComponent = terminalRestoreStepConstructorKey.getStorageComponent();
        SnapPoint snapPoint = terminalRestoreStepConstructorKey.getSnapPoint();
        RestoreStepParameters stepParameters = terminalRestoreStepConstructorKey.getRestoreStepParameters();
        RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
        // Only full restores are handled; for any other scope the lookup is skipped, so a missing
        // location raises no error.
        if (restoreScope != RestoreScope.FULL) {
            return false;
        }

        if (storageComponent instanceof HostMountedFileSystemFile && stepParameters.getRestoreSpecification() != null) {
            final HostMountedFileSystemFile file = (HostMountedFileSystemFile)storageComponent;
            final AltLocation altLocation = AltLocationUtils.findAltLocationForFile(stepParameters.getRestoreSpecification(), file, snapPoint);

            // A mapping whose base location does not exist throws instead of returning false, so
            // the missing location is reported rather than the mapping being silently ignored.
            if (altLocation != null && !new File(altLocation.getBaseAlternateLocation()).exists()) {
                throw new IllegalArgumentException(logger.debug(MsgKey.RESTORE_RESTORE_SPEC_ALT_LOCATION_DOES_NOT_EXIST, altLocation.getBaseAlternateLocation()));
            }

            return altLocation != null;
        }
        return false;
    }


    public RestoreStep<HostMountedFileSystemFile, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<HostMountedFileSystemFile> terminalRestoreStepConstructorKey) {

        final HostMountedFileSystemFile file = terminalRestoreStepConstructorKey.getStorageComponent();
        final SnapPoint snapPoint = terminalRestoreStepConstructorKey.getSnapPoint();
        final RestoreStepParameters restoreParameters = terminalRestoreStepConstructorKey.getRestoreStepParameters();
        // Relies on canConstructTerminalStep having returned true for the same key: with no match
        // altLocation is null and getUse throws.
        final AltLocation altLocation = AltLocationUtils.findAltLocationForFile(restoreParameters.getRestoreSpecification(), file, snapPoint);

        // Comparing from the constant side sends a null use type to the else branch instead of
        // throwing.
        if (AlternateLocationUseType.SOURCE.equals(altLocation.getUse())) {
            return new FileAltLocationCopyRestoreStep<HostMountedFileSystemFile>(terminalRestoreStepConstructorKey, altLocation, file, operatingSystemUtils);
        } else {
            return new ConnectAndCopyToAltLocationRestoreStep(terminalRestoreStepConstructorKey, operatingSystemUtils, connectionStepGraphFactory, disconnectionStepGraphFactory, graphLogger, altLocation);
        }
    }

    public Priority getStepConstructorKeyPriority() {
        return Priority.HIGH;
    }


    /**
     * Reuses the connect-and-copy restore but sends each file to its own alternate location;
     * merged steps bring their per-file locations along.
     */
    private static class ConnectAndCopyToAltLocationRestoreStep extends HostMountedFileSystemFileRestoreStepConstructor.ConnectAndCopyRestoreStep<ConnectAndCopyToAltLocationRestoreStep> {

        /**
         * Holds one entry per file the step covers; filled by the constructor and by merges, and
         * read by getDestination.
         */
        private final Map<HostMountedFileSystemFile,AltLocation> altLocations = new HashMap<HostMountedFileSystemFile, AltLocation>();

        public ConnectAndCopyToAltLocationRestoreStep(
                TerminalRestoreStepConstructorKey<HostMountedFileSystemFile> terminalRestoreStepConstructorKey,
                OperatingSystemUtils operatingSystemUtils,
                ConnectionStepGraphFactory connectionStepGraphFactory,
                DisconnectionStepGraphFactory disconnectionStepGraphFactory,
                GraphLogger graphLogger,
                AltLocation altLocation
        ) {
            super(terminalRestoreStepConstructorKey, operatingSystemUtils, connectionStepGraphFactory, disconnectionStepGraphFactory, graphLogger);
            altLocations.put(terminalRestoreStepConstructorKey.getStorageComponent(), altLocation);
        }

        protected File getDestination(HostMountedFileSystemFile hostMountedFileSystemFile) {
            // Returns the full alternate path, not the base, e.g. a file at data/a.txt under
            // mount-point base /alt/fs goes to /alt/fs/data/a.txt.
            return new File(altLocations.get(hostMountedFileSystemFile).getAbsoluteAlternateLocation());
        }

        public void mergeWith(ConnectAndCopyToAltLocationRestoreStep other) {
            super.mergeWith(other);
            // Without this the merged files would have no entry, and getDestination would fail on
            // the null lookup for them.
            altLocations.putAll(other.altLocations);
        }

        public Priority getTerminatingPriority() {
            return Priority.HIGH;
        }
    }
}
