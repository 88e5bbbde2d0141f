/*
 * Builds the restore steps for a single file on a host-mounted file system, choosing among them by
 * restore scope and by what the file system supports. A FULL terminal restore either restores the
 * file storage-side from a snapshot bucket or connects a snapshot copy, copies the file back in
 * parallel and then disconnects the copy. A PARTIAL terminal restore is built only from primary,
 * as an extent-based restore. Chaining steps are no-op wrappers around the diskward file-system
 * steps. The inner storage-side steps reach the controllers and operating system through the
 * enclosing prototype-scoped instance, while the static connect-and-copy step receives its
 * collaborators through its constructor.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.connect.ConnectionStep;
import com.soltevo.snapfile.connect.ConnectionStepGraph;
import com.soltevo.snapfile.connect.ConnectionStepGraphFactory;
import com.soltevo.snapfile.connect.ConnectionStepParameters;
import com.soltevo.snapfile.connect.DisconnectionStepGraph;
import com.soltevo.snapfile.connect.DisconnectionStepGraphFactory;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.ExtentList;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.TakenSnapshotBucket;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController;
import com.soltevo.snapfile.snapdrive.snapshot.SnapDriveSnapshotController;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This creates the steps to perform the recovery of a {@link com.soltevo.snapfile.model.HostMountedFileSystemFile}.  In
 * general, this follows two paths: single file snap restore, and copy from connected storage. There will be different
 * paths based on if this file system is backed by storage that supports single file snap restore.  If the
 * file system does not support it, then the file will just be copied to its destination.
 */
@Scope("prototype")
@Component
public class HostMountedFileSystemFileRestoreStepConstructor implements ChainingRestoreStepConstructor<HostMountedFileSystemFile, HostMountedFileSystem>, TerminalRestoreStepConstructor<HostMountedFileSystemFile> {
    /**
     * Controller for restores from primary snapshots, used by the single-file and partial-file
     * steps through the enclosing instance.
     */
    @LazilyAutowired
    private SnapDriveSnapshotController snapDriveSnapshotController;
    
    /**
     * Controller for restores from dataset backup copies, used when the restore parameters are not
     * from primary.
     */
    @LazilyAutowired
    private SnapDriveDatasetSnapshotController snapDriveDatasetSnapshotController;
    
    /**
     * Used to reapply each file's security descriptor after a storage-side single-file restore.
     */
    @Autowired
    private OperatingSystem operatingSystem;
    
    /**
     * This and the next three collaborators are handed to each connect-and-copy step's
     * constructor, because that class is static and cannot read them from the enclosing instance.
     */
    @Autowired
    private OperatingSystemUtils operatingSystemUtils;
    @Autowired
    private ConnectionStepGraphFactory connectionStepGraphFactory;
    @Autowired
    private DisconnectionStepGraphFactory disconnectionStepGraphFactory;
    @Autowired
    private GraphLogger graphLogger;
    
    /**
     * For FULL scope the no-op step wraps every diskward file-system step, while for PARTIAL it
     * expects a single diskward step, which it takes through getSingleMember.
     */
    @Override
    public RestoreStep<HostMountedFileSystemFile, ?> constructChainingStep(ChainingRestoreStepConstructorKey<HostMountedFileSystemFile> chainingRestoreStepConstructorKey,
            Set<RestoreStep<HostMountedFileSystem, ?>> diskwardSteps) {
        RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();
        
        switch (restoreScope) {
            case FULL:
                return new NoOpChainingFullRestoreStep<HostMountedFileSystemFile, HostMountedFileSystem>(chainingRestoreStepConstructorKey, diskwardSteps);
                
            case PARTIAL:
                return new NoOpChainingPartialRestoreStep<HostMountedFileSystemFile, HostMountedFileSystem>(chainingRestoreStepConstructorKey, CollectionUtils.getSingleMember(diskwardSteps));
        }
        
        // Any scope other than FULL or PARTIAL falls out of the switch and is rejected here.
        throw new IllegalArgumentException();
    }
    
    /**
     * Chooses the step from scope and file system capabilities. For example, a FULL restore on a
     * file system without single file snap restore gets a connect-and-copy step, and a PARTIAL
     * restore from primary on a file system with partial support gets an extent-based step. The
     * choices match canConstructTerminalStep, so a caller that checks that method first does not
     * reach the exception.
     */
    @Override
    public RestoreStep<HostMountedFileSystemFile, ?> constructTerminalStep(TerminalRestoreStepConstructorKey<HostMountedFileSystemFile> terminalRestoreStepConstructorKey) {
        HostMountedFileSystemFile hostMountedFileSystemFile = terminalRestoreStepConstructorKey.getStorageComponent();
        RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
        HostMountedFileSystem hostMountedFileSystem = hostMountedFileSystemFile.getFileSystem();
        
        switch (restoreScope) {
            case FULL:
                if (hostMountedFileSystem.supportsSingleFileSnapRestore()) {
                    return new SingleFileSnapRestoreStep(terminalRestoreStepConstructorKey);
                } else {
                    // Connect-and-copy is the fallback, so every FULL request gets a step whatever
                    // the storage supports.
                    return new ConnectAndCopyRestoreStep<ConnectAndCopyRestoreStep<?>>(terminalRestoreStepConstructorKey,
                            this.operatingSystemUtils, this.connectionStepGraphFactory, this.disconnectionStepGraphFactory,
                            this.graphLogger);
                }
                
            case PARTIAL:
                if (terminalRestoreStepConstructorKey.getRestoreStepParameters().isFromPrimary()) {
                    if (hostMountedFileSystem.supportsPartialFileSnapRestore()) {
                        return new PartialFileRestoreStep(terminalRestoreStepConstructorKey);
                    }
                }
                
                // PARTIAL requests from a backup copy, or on a file system without partial
                // support, end up here and are rejected below.
                break;
        }
        
        throw new IllegalArgumentException();
    }
    
    @Override
    public boolean canConstructChainingStep(ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey) {
        // Only FULL-scope file components are accepted for chaining.
        return ((chainingRestoreStepConstructorKey.getStorageComponent() instanceof HostMountedFileSystemFile) && (chainingRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL));
    }
    
    /**
     * Mirrors the decision in constructTerminalStep: any file is accepted for FULL scope, but
     * PARTIAL scope needs both partial file snap restore support and a restore from primary. For
     * example, a PARTIAL restore from a dataset backup copy returns false.
     */
    @Override
    public boolean canConstructTerminalStep(TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey) {
        if (!(terminalRestoreStepConstructorKey.getStorageComponent() instanceof HostMountedFileSystemFile)) {
            return false;
        }
        
        HostMountedFileSystemFile hostMountedFileSystemFile = (HostMountedFileSystemFile) terminalRestoreStepConstructorKey.getStorageComponent();
        HostMountedFileSystem hostMountedFileSystem = hostMountedFileSystemFile.getFileSystem();
        RestoreScope restoreScope = terminalRestoreStepConstructorKey.getRestoreScope();
        
        switch (restoreScope) {
            case FULL:
                return true;
            
            case PARTIAL:
                return (hostMountedFileSystem.supportsPartialFileSnapRestore() && terminalRestoreStepConstructorKey.getRestoreStepParameters().isFromPrimary());
        }
        
        // Any other scope value is declined.
        return false;
    }
    
    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.LOW;
    }
    
    /**
     * Restores files storage-side from one snapshot bucket and then reapplies their security
     * descriptors.
     */
    public class SingleFileSnapRestoreStep extends AbstractTerminalFullRestoreStep<HostMountedFileSystemFile, SingleFileSnapRestoreStep> {
        /**
         * The bucket consistent for this file in the key's snap point, left null when the key
         * carries no snap point.
         */
        private TakenSnapshotBucket snapshotBucket;
        
        SingleFileSnapRestoreStep(final TerminalRestoreStepConstructorKey<HostMountedFileSystemFile> terminalRestoreStepConstructorKey) {
            super(terminalRestoreStepConstructorKey);
            
            if (terminalRestoreStepConstructorKey.getSnapPoint() != null) {
                this.snapshotBucket = terminalRestoreStepConstructorKey.getSnapPoint().findSnapshotBucketConsistentFor(this.getStorageComponent());
            }
        }
        
        @Override
        public void doExecute() {
            // A restore from primary uses the snapshot controller. Any other restore uses the
            // dataset controller, with the dataset name, backup version and copy id taken from the
            // dataset protection parameters.
            if (this.getRestoreStepParameters().isFromPrimary()) {
                HostMountedFileSystemFileRestoreStepConstructor.this.snapDriveSnapshotController.restoreFiles(this.getStorageComponents(), this.snapshotBucket);
            } else {
                DatasetProtectionParameters datasetProtectionParameters = this.getRestoreStepParameters().getDatasetProtectionParameters();
                
                HostMountedFileSystemFileRestoreStepConstructor.this.snapDriveDatasetSnapshotController.restoreFiles(this.getStorageComponents(), this.snapshotBucket,
                        datasetProtectionParameters.getDatasetName(), datasetProtectionParameters.getBackupVersion(), datasetProtectionParameters.getBackupCopyId());
            }
            
            // restore any security descriptors
            for (HostMountedFileSystemFile restoredFile : this.getStorageComponents()) {
                // Files without a descriptor are skipped.
                if (restoredFile.getFileSecurityDescriptor() != null) {
                    HostMountedFileSystemFileRestoreStepConstructor.this.operatingSystem.changeFileSecurity(restoredFile.getFile(), restoredFile.getFileSecurityDescriptor());
                }
            }
        }
        
        /**
         * Merges only with another single-file step that has an equal bucket and equal parameters,
         * so the merged step can restore all its files in one controller call against one bucket.
         * Two steps that both have a null bucket also count as equal.
         */
        @Override
        public boolean canMergeWith(Step<HostMountedFileSystemFile, ?> restoreStep) {
            if (!(restoreStep instanceof SingleFileSnapRestoreStep)) {
                return false;
            }
            
            SingleFileSnapRestoreStep other = (SingleFileSnapRestoreStep) restoreStep;
            
            return (new EqualsBuilder().append(this.snapshotBucket, other.snapshotBucket).append(this.getRestoreStepParameters(), other.getRestoreStepParameters()).isEquals());
        }
        
        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
            return Collections.singleton(RestoreMechanism.StorageSideFileRestore);
        }
    }
    
    /**
     * "Connect and copy" is a term that describes restore of {@link HostMountedFileSystemFile}s to their destinations from
     * connected snapshot copies.
     */
    public static class ConnectAndCopyRestoreStep<T extends ConnectAndCopyRestoreStep<?>> extends AbstractTerminalFullRestoreStep<HostMountedFileSystemFile, T> implements ConnectingRestoreStep<HostMountedFileSystemFile> {
        /**
         * Collaborators passed in by the constructing class, because this static class has no
         * enclosing instance.
         */
        private final OperatingSystemUtils operatingSystemUtils;
        private final ConnectionStepGraphFactory connectionStepGraphFactory;
        private final DisconnectionStepGraphFactory disconnectionStepGraphFactory;
        private final GraphLogger graphLogger;
        
        /**
         * Maps each original file to the step that connects its snapshot copy. It is filled by
         * doOneTimePrepareAction and read by doExecute and getConnectionSteps. A file whose snap
         * point is null gets no entry, so it is neither connected nor copied.
         */
        private final Map<HostMountedFileSystemFile, ConnectionStep<HostMountedFileSystemFile, ?>> connectionSteps;
        
        public ConnectAndCopyRestoreStep(final TerminalRestoreStepConstructorKey<HostMountedFileSystemFile> terminalRestoreStepConstructorKey, final OperatingSystemUtils theOperatingSystemUtils,
                ConnectionStepGraphFactory theConnectionStepGraphFactory, DisconnectionStepGraphFactory theDisconnectionStepGraphFactory, GraphLogger theGraphLogger) {
            super(terminalRestoreStepConstructorKey);
            
            this.operatingSystemUtils = theOperatingSystemUtils;
            this.connectionStepGraphFactory = theConnectionStepGraphFactory;
            this.disconnectionStepGraphFactory = theDisconnectionStepGraphFactory;
            this.graphLogger = theGraphLogger;
            this.connectionSteps = new HashMap<HostMountedFileSystemFile, ConnectionStep<HostMountedFileSystemFile, ?>>();
        }
        
        /**
         * Builds one connection step per file with shared parameters: empty mappings, no space
         * reservation and the restore's dataset protection parameters. It must run before
         * doExecute, or the map is empty and doExecute connects and copies nothing.
         */
        @Override
        void doOneTimePrepareAction() {
            ConnectionStepParameters connectionParameters = new ConnectionStepParameters(new ConnectMappings(),
                    SpaceReservation.NO, this.getRestoreStepParameters().getDatasetProtectionParameters(), false);
            
            for (HostMountedFileSystemFile hostFile : this.getStorageComponents()) {
                // Files without a snap point are skipped here, so they have no connection step.
                if (this.getSnapPoint(hostFile) != null) {
                    ConnectionStep<HostMountedFileSystemFile, ?> connectionStep = this.connectionStepGraphFactory.buildConnectionStep(hostFile,
                            this.getSnapPoint(hostFile), connectionParameters);
                    
                    this.connectionSteps.put(hostFile, connectionStep);
                }
            }
        }
        
        /**
         * The steps run in a fixed order: connect each file, gather the connected files and a
         * source-to-destination map, copy, disconnect, then reapply security. Disconnection comes
         * after the copy because the copy reads from the connected files.
         */
        @Override
        public void doExecute() {
            // The connection graph is built only when logging is enabled.
            if (this.graphLogger.isEnabled()) {
                ConnectionStepGraph connectionStepGraph = new ConnectionStepGraph(new HashSet<ConnectionStep>(this.connectionSteps.values()));
                
                this.graphLogger.log(connectionStepGraph.createGraph());
            }
            
            Set<HostMountedFileSystemFile> connectedHostMountedFileSystemFiles = new HashSet<HostMountedFileSystemFile>();
            
            Map<File, File> sourceToDestinationMap = new HashMap<File, File>();
            
            for (Map.Entry<HostMountedFileSystemFile, ConnectionStep<HostMountedFileSystemFile, ?>> entry : this.connectionSteps.entrySet()) {
                HostMountedFileSystemFile hostMountedFileSystemFile = entry.getKey();
                ConnectionStep<HostMountedFileSystemFile, ?> connectionStep = entry.getValue();
                
                // Executing the connection step yields the file as seen on the connected copy, and
                // its path becomes the copy source.
                HostMountedFileSystemFile connectedHostMountedFileSystemFile = connectionStep.execute(hostMountedFileSystemFile);
                
                connectedHostMountedFileSystemFiles.add(connectedHostMountedFileSystemFile);
                
                File destination = getNonDirectoryDestination(hostMountedFileSystemFile);
                
                // Keyed by the connected source path, with the value being the resolved
                // destination.
                sourceToDestinationMap.put(connectedHostMountedFileSystemFile.getFile(), destination);
            }
            
            // copy all the files in parallel
            this.operatingSystemUtils.copyFilesInParallel(sourceToDestinationMap);
            
            // disconnect all the connected backups
            DisconnectionStepGraph disconnectionStepGraph = this.disconnectionStepGraphFactory.createDisconnectionStepGraph(connectedHostMountedFileSystemFiles, false);
            
            // Every file connected above is disconnected through one graph once the copy returns.
            disconnectionStepGraph.execute();
            
            // restore any security for the destination files
            for (HostMountedFileSystemFile restoredFile : this.getStorageComponents()) {
                // Security is applied to the same resolved destination that the copy wrote to.
                // This loop covers every storage component, including any that had no connection
                // step.
                if (restoredFile.getFileSecurityDescriptor() != null) {
                    this.operatingSystemUtils.getOperatingSystem().changeFileSecurity(getNonDirectoryDestination(restoredFile), restoredFile.getFileSecurityDescriptor());
                }
            }
        }
        
        /**
         * When the destination is an existing directory, the source file's name is appended. For
         * example, a file a.txt with destination directory /restore resolves to /restore/a.txt.
         * File.isDirectory returns false for a path that does not exist, so a missing path is used
         * unchanged as the target file.
         */
        private File getNonDirectoryDestination(HostMountedFileSystemFile hostMountedFileSystemFile) {
            File destination = getDestination(hostMountedFileSystemFile);
            if (destination.isDirectory()) {
                destination = new File(destination, hostMountedFileSystemFile.getFile().getName());
            }
            return destination;
        }
        
        /**
         * Get the location to restore the {@code hostMountedFileSystemFile} to.  By default, this will restore to the
         * underlying file.  Subclasses can override this to restore somewhere else.
         */
        protected File getDestination(HostMountedFileSystemFile hostMountedFileSystemFile) {
            return hostMountedFileSystemFile.getFile();
        }
        
        @Override
        public boolean canMergeWith(Step<HostMountedFileSystemFile, ?> restoreStep) {
            // Allow merging with any ConnectAndCopyRestoreStep
            return (restoreStep instanceof ConnectAndCopyRestoreStep);
        }
        
        @Override
        public void mergeWith(T other) {
            super.mergeWith(other);
        }
        
        @Override
        public Set<ConnectionStep<HostMountedFileSystemFile, ?>> getConnectionSteps() {
            // Returns a new set of the values, so callers cannot alter the map. It is empty until
            // doOneTimePrepareAction has run.
            return new HashSet<ConnectionStep<HostMountedFileSystemFile, ?>>(this.connectionSteps.values());
        }
        
        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
            return Collections.singleton(RestoreMechanism.HostSideFileCopyRestore);
        }
    }
    
    /**
     * A partial file restore involves restoring the content (based on extents) from a snapshot
     * to a given {@link HostMountedFileSystemFile}.
     */
    class PartialFileRestoreStep extends AbstractTerminalPartialRestoreStep<HostMountedFileSystemFile, PartialFileRestoreStep> {
        PartialFileRestoreStep(final TerminalRestoreStepConstructorKey<HostMountedFileSystemFile> terminalRestoreStepConstructorKey) {
            super(terminalRestoreStepConstructorKey);
        }
        
        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
            return Collections.singleton(RestoreMechanism.StorageSideFileRestore);
        }
        
        @Override
        void doExecute(final ExtentList<HostMountedFileSystemFile> extentList) {
            // The extent list is coalesced before being handed on and is restored against the
            // step's first snap point only.
            ExtentList<HostMountedFileSystemFile> coalescedExtentList = extentList.coalesceExtents();
            
            HostMountedFileSystemFileRestoreStepConstructor.this.snapDriveSnapshotController.restoreExtents(this.getFirstSnapPoint(), coalescedExtentList);
        }
    }
}
