package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.api.restore.mapping.AlternateLocationUseType;
import com.soltevo.snapfile.connect.ConnectionStepGraphFactory;
import com.soltevo.snapfile.connect.DisconnectionStepGraphFactory;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.ASMFileSystemFileRestoreStepConstructor;
import com.soltevo.snapfile.restore.RestoreStep;
import com.soltevo.snapfile.restore.RestoreStepGraphFactory;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructor;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructorKey;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This {@link TerminalRestoreStepConstructor} works for the application-agnostic
 * {@link ASMFileSystemFile} component generically, and can provide a RestoreStep to
 * restore these files to an alternate location.
 *
 */
@Scope("prototype")
@Component
class ASMFileSystemFileAltLocationRestoreStepConstructor implements TerminalRestoreStepConstructor<ASMFileSystemFile> {

    private static final NALogger logger = NALogger.getLogger(ASMFileSystemFileAltLocationRestoreStepConstructor.class);

    @Autowired
    private LocalASMInstance localASMInstance;

    @Autowired
    private ConnectionStepGraphFactory connectionStepFactory;

    @Autowired
    private DisconnectionStepGraphFactory disconnectionStepFactory;

    @Autowired
    @Qualifier("applicationConfigBundle")
    private ConfigBundle configBundle;

    @Autowired
    private GraphLogger graphLogger;

    @LazilyAutowired
    private RestoreStepGraphFactory restoreStepGraphFactory;

    /**
     * Queried from ASM on first use and then reused. Prototype scope gives each injection its own
     * instance, so this cache is not shared between constructors.
     */
    private ASMFileSystemState asmFileSystemState;

    /**
     * This method constructs a {@link RestoreStep} to be included in the restore plan.
     *
     * It checks the {@code Use} value of the alternate location: {@code SOURCE} copies the files
     * directly, any other value connects to the alternate location first.
     *
     * @param terminalRestoreStepConstructorKey component and snapPoint to be restored
     * @return the {@link RestoreStep} for restoring the {@link ASMFileSystemFile} to an alternate location.
     */
    public RestoreStep<ASMFileSystemFile, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<ASMFileSystemFile> terminalRestoreStepConstructorKey) {
        ASMFileSystemFile file = terminalRestoreStepConstructorKey.getStorageComponent();
        SnapPoint snapPoint = terminalRestoreStepConstructorKey.getSnapPoint();
        RestoreStepParameters restoreParameters = terminalRestoreStepConstructorKey.getRestoreStepParameters();

        // Precondition: canConstructTerminalStep returned true for this key. Otherwise this can be
        // null and the use check below throws a NullPointerException.
        AltLocation altLocation = ASMAltLocationUtils.findAltLocationForAsmFile(restoreParameters.getRestoreSpecification(), file, snapPoint);

        // SOURCE is on the left, so a null use is treated as a non-SOURCE value and takes the
        // connect branch.
        if ( AlternateLocationUseType.SOURCE.equals(altLocation.getUse()) ) {
            /*
             * Uses the Oracle Instance to copy files to the alternate location specified.
             */
            return new ASMAltLocationCopyRestoreStep(terminalRestoreStepConstructorKey, altLocation, file, localASMInstance, getAsmFileSystemState());
        } else {
            /*
             * Connects to the alternate location, then copies to the alternate location
             * instead of to its own location, and then disconnects.
             */
            return new ConnectAndCopyToAltLocationRestoreStep(terminalRestoreStepConstructorKey, localASMInstance, connectionStepFactory, disconnectionStepFactory,
                restoreStepGraphFactory, configBundle, graphLogger, altLocation);
        }
    }


    /**
     * Determines whether or not this {@link TerminalRestoreStepConstructor} can construct a new
     * {@link RestoreStep} capable of restoring {@code storageComponent}.
     *
     * This {@link TerminalRestoreStepConstructor} cannot create a step for restoring a {@link ASMFileSystemFile}
     * whose restore scope is not FULL. It also cannot create a step for restoring a {@link ASMFileSystemFile}
     * unless an alternate location is specified for it.
     *
     * @param terminalRestoreStepConstructorKey component to be restored
     * @return true iff this {@link TerminalRestoreStepConstructor} can construct a step to restore {@code storageComponent}.
     */
    public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey) {
        StorageComponent storageComponent = terminalRestoreStepConstructorKey.getStorageComponent();
        SnapPoint snapPoint = terminalRestoreStepConstructorKey.getSnapPoint();
        RestoreStepParameters stepParameters = terminalRestoreStepConstructorKey.getRestoreStepParameters();
        RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();

        //We cannot create a step for restoring an ASMFileSystemFile whose scope is not FULL.
        if (restoreScope != RestoreScope.FULL) {
            return false;
        }

        // A restore specification of null means there are no mappings, so there is nothing to
        // restore to.
        if(storageComponent instanceof ASMFileSystemFile && stepParameters.getRestoreSpecification() != null) {
            ASMFileSystemFile file = (ASMFileSystemFile) storageComponent;
            // We cannot create a step for restoring an ASMFileSystemFile
            //   unless an alternate location is specified for it.
            AltLocation altLocation = ASMAltLocationUtils.findAltLocationForAsmFile(stepParameters.getRestoreSpecification(), file, snapPoint);
            if(altLocation != null) {
                // For a file mapping the base location is the target file itself. For a mount
                // point mapping it is the mapped file system.
                ASMFile alternateAsmFile = new ASMFile(altLocation.getBaseAlternateLocation());

                // A mapped location that is absent throws rather than returning false. The message
                // logged at debug level also becomes the exception text.
                if(!getAsmFileSystemState().exists(alternateAsmFile)) {
                    // The alternate location should exist.
                    throw new IllegalArgumentException(logger.debug(MsgKey.RESTORE_RESTORE_SPEC_ALT_LOCATION_DOES_NOT_EXIST, altLocation.getBaseAlternateLocation()));
                }
            }
            return altLocation != null;
        } else {
            return false;
        }
    }

    private ASMFileSystemState getAsmFileSystemState() {
        // Not refreshed after the first query, so later ASM changes are not seen by this instance.
        if(asmFileSystemState == null) {
            asmFileSystemState = localASMInstance.queryFileSystemState();
        }
        return asmFileSystemState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.HIGH;
    }

    /**
     * This {@link RestoreStep} connects an alternate location for an ASM file system this file would be
     * restored to, and then copies this file to that alternate location, and then it disconnects.
     *
     * Steps of this kind can be merged, combining their alternate locations.
     */
    private static class ConnectAndCopyToAltLocationRestoreStep extends ASMFileSystemFileRestoreStepConstructor.DynamicASMFileSystemFileRestoreStep<ConnectAndCopyToAltLocationRestoreStep> {

        /**
         * Keyed by file, so that after merging every file still resolves to its own alternate
         * location.
         */
        private final Map<ASMFileSystemFile, AltLocation> altLocations = new HashMap<ASMFileSystemFile, AltLocation>();

        public ConnectAndCopyToAltLocationRestoreStep(TerminalRestoreStepConstructorKey<ASMFileSystemFile> terminalRestoreStepConstructorKey,
            LocalASMInstance localASMInstance, ConnectionStepGraphFactory connectionStepFactory, DisconnectionStepGraphFactory disconnectionStepFactory,
            RestoreStepGraphFactory restoreStepGraphFactory, ConfigBundle configBundle, GraphLogger graphLogger, AltLocation altLocation) {

            super(terminalRestoreStepConstructorKey, localASMInstance, connectionStepFactory, disconnectionStepFactory, restoreStepGraphFactory, configBundle, graphLogger);
            altLocations.put(terminalRestoreStepConstructorKey.getStorageComponent(), altLocation);
        }

        @Override
        protected ASMFile getDestination(ASMFileSystemFile activeASMFileSystemFile) {
            // Only files added through the constructor or mergeWith have an entry. Any other file
            // yields null here and a NullPointerException.
            return new ASMFile(altLocations.get(activeASMFileSystemFile).getAbsoluteAlternateLocation());
        }

        @Override
        public void mergeWith(ConnectAndCopyToAltLocationRestoreStep other) {
            super.mergeWith(other);
            // When both steps hold the same file, the other step's location replaces this one.
            altLocations.putAll(other.altLocations);
        }

        @Override
        public Priority getTerminatingPriority() {
            return Priority.HIGH;
        }
    }
}
